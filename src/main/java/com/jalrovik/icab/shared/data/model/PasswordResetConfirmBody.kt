/*
 * Serializable body carrying the telephone, one-time code and new password to confirm a password
 * reset.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetConfirmBody(
    val telephone: String,
    val otpCode: String,
    val password: String,
)
