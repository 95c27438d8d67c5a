/*
 * Serializable response holding one required cancelled flag with no default.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CancelCourseResponse(
    val cancelled: Boolean
)
