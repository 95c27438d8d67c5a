/*
 * Serializable route: untyped JSON geometry plus distance and duration, all null when absent.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CourseRoute(
    val geometry: JsonObject? = null,
    val distanceMeters: Double? = null,
    val durationSeconds: Double? = null
)
