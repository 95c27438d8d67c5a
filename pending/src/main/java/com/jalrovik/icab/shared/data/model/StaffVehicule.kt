/*
 * Holds one vehicle record decoded with kotlinx.serialization, nesting a StaffSolde, a PartConfig
 * and a list of VehiculeDecompositionOverride values.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so input without an "_id" key fails to decode, while any other absent
 * key yields null, or an empty list for decompositionOverrides.
 */
@Serializable
data class StaffVehicule(
    @SerialName("_id") val id: String,
    val code: String? = null,
    val plaque: String? = null,
    val type: String? = null,
    val marque: String? = null,
    val modele: String? = null,
    val couleur: String? = null,
    val statut: String? = null,
    val carburant: String? = null,
    val compteurActuel: Double? = null,
    val solde: StaffSolde? = null,
    val parts: PartConfig? = null,
    val decompositionOverrides: List<VehiculeDecompositionOverride> = emptyList(),
    val pourcentagePartenaireEffectif: Int? = null,
    val gainPartenaireTotal: Double? = null,
    val nombreCoursesTerminees: Int? = null
)
