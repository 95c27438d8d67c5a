/*
 * Serializable error payload; decoding fails unless both name and message are present.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val name: String,
    val message: String,
)
