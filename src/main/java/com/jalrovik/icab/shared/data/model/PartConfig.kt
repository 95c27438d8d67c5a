package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Configuration d'une part.
 */
@Serializable
data class PartConfig(
    val type: String? = null,
    val valeur: Double = 0.0
)
