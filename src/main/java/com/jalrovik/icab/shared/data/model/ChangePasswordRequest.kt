/*
 * Serializable two-password payload whose serialized keys are ancienPassword and nouveauPassword.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val ancienPassword: String,
    val nouveauPassword: String,
)
