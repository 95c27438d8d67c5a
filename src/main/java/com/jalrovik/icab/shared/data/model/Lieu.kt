package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** A place: its short name, position and, when known, its full address. */
@Serializable
data class Lieu(
    val nom: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val adresse: String? = null,
)
