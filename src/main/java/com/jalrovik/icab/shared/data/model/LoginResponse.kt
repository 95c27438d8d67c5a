/*
 * Serializable login result that carries a ClientUser together with a token string.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val user:  ClientUser,
    val token: String,
)
