/*
 * Serializable login payload that pairs a telephone string with a password string.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val telephone: String,
    val password:  String,
)
