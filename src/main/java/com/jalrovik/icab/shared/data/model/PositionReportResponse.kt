/*
 * Serializable position-report response; both fields default (false, null) when absent from the
 * decoded payload.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PositionReportResponse(
    val updated: Boolean = false,
    val courseCode: String? = null,
)
