package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Response body for a successful register call.
 */
@Serializable
data class RegisterResponse(
    val clientId: String,
    val code: String,
    val coursesRattachees: Int = 0,
    val token: String
)
