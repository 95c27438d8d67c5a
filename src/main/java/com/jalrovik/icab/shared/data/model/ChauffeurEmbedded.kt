package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Chauffeur tel qu’embarqué dans un autre objet. */
@Serializable
data class ChauffeurEmbedded(
    @SerialName("_id") val id: String? = null,
    val code: String? = null,
    val noms: String? = null,
    val telephone: String? = null,
    val position: ChauffeurPosition? = null
)
