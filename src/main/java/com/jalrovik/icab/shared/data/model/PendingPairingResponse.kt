package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding accepts a body without "pending"; the field defaults to null.
 */
@Serializable
data class PendingPairingResponse(
    /** Null when there is no pending pairing session. */
    val pending: PendingPairing? = null
)
