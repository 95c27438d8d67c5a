/*
 * Serializable request body whose three fields are nullable and default to null when not passed.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val noms: String? = null,
    val email: String? = null,
    val genre: String? = null,
)
