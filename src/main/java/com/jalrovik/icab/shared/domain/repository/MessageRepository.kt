/*
 * Gets the message list from MessagesApi on every call and returns its ApiResult as it is, whether
 * success or failure.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.MessagesApi
import com.jalrovik.icab.shared.data.model.Message

/**
 * Repository Messages.
 * Pas de cache (simple liste).
 */
class MessageRepository(private val api: MessagesApi) {
    suspend fun listMessages(): ApiResult<List<Message>> = api.list()
}
