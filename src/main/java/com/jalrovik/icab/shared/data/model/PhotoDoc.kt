package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Document photo. */
@Serializable
data class PhotoDoc(
    val url: String,
    val numero: String? = null,
    val extension: String? = null,
    val title: String? = null,
    val statut: String? = null,
)
