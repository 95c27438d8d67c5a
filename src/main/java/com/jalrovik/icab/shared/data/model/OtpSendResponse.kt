package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Response after sending (or skipping) an OTP.
 */
@Serializable
data class OtpSendResponse(
    val sent: Boolean,
    val skipped: Boolean = false,
    val otpRequired: Boolean = true
)
