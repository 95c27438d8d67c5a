package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** How a browser login is confirmed on the phone. */
@Serializable
enum class PairingMethod { NUMBER_MATCH, PUSH_APPROVE, QR_CODE }
