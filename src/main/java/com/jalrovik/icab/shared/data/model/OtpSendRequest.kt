/*
 * Serializable request body whose only field is the phone string.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OtpSendRequest(
    val phone: String
)
