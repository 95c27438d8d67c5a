/*
 * Serializable model with one optional number, which is null when absent from the input.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StartPairingPayload(
    val number: Int? = null
)
