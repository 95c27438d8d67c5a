package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** The client's own position, reported while a ride is active. */
@Serializable
data class PositionReportRequest(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double? = null,
    val heading: Double? = null,
    val speed: Double? = null,
)
