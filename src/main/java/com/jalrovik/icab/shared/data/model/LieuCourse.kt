package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** The places of a ride: departure and arrival, or the zone of a rental. */
@Serializable
data class LieuCourse(
    val depart: Lieu? = null,
    val arrivee: Lieu? = null,
    val zones: List<Lieu> = emptyList(),
)
