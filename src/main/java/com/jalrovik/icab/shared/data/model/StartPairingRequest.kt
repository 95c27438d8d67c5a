/*
 * Serializable model with optional telephone and identifiant strings, both null when absent.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StartPairingRequest(
    val telephone: String? = null,
    val identifiant: String? = null
)
