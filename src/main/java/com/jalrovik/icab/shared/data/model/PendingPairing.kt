package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * A pending pairing session. [choices] is optional and may be omitted;
 * the other fields are required.
 */
@Serializable
data class PendingPairing(
    val sessionId: String,
    val method: PairingMethod,
    /** Null when not provided. */
    val choices: List<Int>? = null,
    val expiresAt: String
)
