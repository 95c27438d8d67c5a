package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** One line of a price breakdown; a tax line has [estTaxe] and its [natureTaxe]. */
@Serializable
data class DecompositionLigne(
    val code: String? = null,
    val montant: Double? = null,
    val valeur: Double? = null,
    val estTaxe: Boolean? = null,
    val natureTaxe: String? = null,
)
