/*
 * Serializable body carrying an optional end date-time held as a plain string.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CompleteCourseBody(
    val endDateTime: String? = null,
)
