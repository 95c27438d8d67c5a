package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Departure time of a ride (ISO-8601). */
@Serializable
data class HeureCourse(
    val depart: String? = null,
)
