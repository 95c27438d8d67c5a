/*
 * Serializable reply; a missing registered field decodes as true.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InstallRegisterResponse(
    val registered: Boolean = true,
)
