/*
 * Serializable record of five optional string fields, each null when missing from the input.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id property reads and writes the serialized key "_id".
 */
@Serializable
data class VehiculeEmbedded(
    @SerialName("_id") val id: String? = null,
    val code: String? = null,
    val plaque: String? = null,
    val marque: String? = null,
    val modele: String? = null
)
