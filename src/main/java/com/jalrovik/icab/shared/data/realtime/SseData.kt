/*
 * Serializable payload with an optional course id and a list of query keys, both defaulted when
 * absent.
 */
package com.jalrovik.icab.shared.data.realtime

import kotlinx.serialization.Serializable

@Serializable
data class SseData(
    val courseId: String? = null,
    val queryKeys: List<String> = emptyList(),
)
