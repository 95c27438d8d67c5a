package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Client → backend: reject of a pairing request.
 */
@Serializable
data class RejectPairingRequest(
    val sessionId: String
)

/** The browser's exchange of an approved pairing sends the same body. */
typealias ExchangePairingRequest = RejectPairingRequest
