/*
 * Serializable chauffeur coordinates, nested as the optional position of ChauffeurEmbedded.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Latitude and longitude are required when decoding; updatedAt may be absent.
 */
@Serializable
data class ChauffeurPosition(
    val latitude: Double,
    val longitude: Double,
    val updatedAt: String? = null
)
