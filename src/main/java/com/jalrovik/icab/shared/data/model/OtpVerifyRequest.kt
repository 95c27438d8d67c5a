package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Request to verify the OTP code sent to a phone number.
 */
@Serializable
data class OtpVerifyRequest(val phone: String, val code: String)
