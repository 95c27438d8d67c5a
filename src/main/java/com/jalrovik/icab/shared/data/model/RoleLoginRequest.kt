/*
 * Pairs a username with a password as one serializable value.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the encoder and decoder from this annotation.
 */
@Serializable
data class RoleLoginRequest(
    val username: String,
    val password: String,
)
