/*
 * Serializable body carrying a single required modePaiement string.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModePaiementBody(
    val modePaiement: String
)
