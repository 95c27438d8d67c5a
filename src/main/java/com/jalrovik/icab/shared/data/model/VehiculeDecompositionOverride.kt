/*
 * Serializable record of an optional categorie and type with a numeric valeur.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to their defaults: valeur 0.0, actif true.
 */
@Serializable
data class VehiculeDecompositionOverride(
    val categorie: String? = null,
    val type: String? = null,
    val valeur: Double = 0.0,
    val actif: Boolean = true
)
