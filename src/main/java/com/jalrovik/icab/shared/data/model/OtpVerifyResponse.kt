package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Response after verifying the OTP.
 */
@Serializable
data class OtpVerifyResponse(
    val verified: Boolean,
    val token: String,
    val accountExists: Boolean = false,
    val skipped: Boolean = false
)
