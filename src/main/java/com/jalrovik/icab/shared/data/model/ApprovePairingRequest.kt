/*
 * Serializable payload of a session id, with an optional number and token that stay null unless
 * given.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApprovePairingRequest(
    val sessionId: String,
    val selectedNumber: Int? = null,
    val qrToken: String? = null
)
