package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A vehicle offered for booking; its prices per service are in [serviceOverrides]. */
@Serializable
data class Vehicule(
    @SerialName("_id") val id: String,
    val marque: String? = null,
    val modele: String? = null,
    val code: String? = null,
    val plaque: String? = null,
    val serviceOverrides: List<ServiceOverride> = emptyList(),
    val utilisableCourse: Boolean = true,
    val utilisableLocation: Boolean = true,
)
