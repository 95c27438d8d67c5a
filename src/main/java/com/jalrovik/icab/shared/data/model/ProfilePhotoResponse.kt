/*
 * Serializable response holding a photo url and numero; decoding fails if either field is missing.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePhotoResponse(
    val url: String,
    val numero: String,
)
