package com.jalrovik.icab.shared.data.realtime

import kotlinx.serialization.Serializable

/**
 * Server-emitted SSE message envelope: a wire `type` string and an
 * optional [SseData] payload.
 *
 * Plain data class so consumer code can `when (msg.type)` on the wire
 * string; unknown types still deserialise.
 */
@Serializable
public data class SseMessage(
    val type: String = "",
    val data: SseData? = null,
)
