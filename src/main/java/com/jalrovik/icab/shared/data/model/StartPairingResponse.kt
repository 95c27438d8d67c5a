/*
 * Serializable model whose sessionId, method and expiresAt must be present, while a missing
 * payload becomes a StartPairingPayload with a null number.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StartPairingResponse(
    val sessionId: String,
    val method: PairingMethod,
    val payload: StartPairingPayload = StartPairingPayload(),
    val expiresAt: String
)
