/*
 * Holds five optional amounts, a status string and a list of DecompositionLigne entries as one
 * kotlinx-serializable value.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding succeeds when any field is absent from the input.
 */
@Serializable
data class CourseEncaissement(
    val partChauffeurMontant: Double? = null,
    val partPartenaireMontant: Double? = null,
    val partEntrepriseMontant: Double? = null,
    val partCollectes: Double? = null,
    val montantTTC: Double? = null,
    val statutEncaissement: String? = null,
    val lignesEffectives: List<DecompositionLigne>? = null,
)
