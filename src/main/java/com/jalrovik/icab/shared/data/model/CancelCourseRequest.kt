/*
 * Serializable body with one optional raison string, null when omitted.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CancelCourseRequest(
    val raison: String? = null
)
