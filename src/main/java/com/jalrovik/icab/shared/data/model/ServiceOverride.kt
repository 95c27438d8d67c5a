package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Surcharge tarifaire par type de service */
@Serializable
data class ServiceOverride(
    val service: String,
    val montant: Double = 0.0,
    val equart: Double = 1.0,
    val actif: Boolean = true
)
