/*
 * Serializable route payload with distance, duration and the geometry left as an untyped JSON
 * object.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class RouteApiData(
    val distanceMeters: Double,
    val durationSeconds: Double,
    val geometry: JsonObject,
)
