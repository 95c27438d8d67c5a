/*
 * Serializable payload holding current and new passwords, keyed by these property names.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordBody(
    val currentPassword: String,
    val newPassword: String,
)
