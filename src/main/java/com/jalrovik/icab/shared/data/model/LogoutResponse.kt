/*
 * Serializable logout result that holds the single Boolean field loggedOut.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(
    val loggedOut: Boolean,
)
