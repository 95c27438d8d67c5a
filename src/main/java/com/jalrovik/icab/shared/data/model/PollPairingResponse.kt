package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Browser-side state of a pairing: "APPROVED", "REJECTED", "EXPIRED", or still pending. */
@Serializable
data class PollPairingResponse(
    val status: String,
)
