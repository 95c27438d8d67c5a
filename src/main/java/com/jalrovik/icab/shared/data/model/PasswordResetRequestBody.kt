/*
 * Serializable body carrying only the telephone number for a password reset request.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequestBody(
    val telephone: String,
)
