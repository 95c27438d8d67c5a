/*
 * Opens a streaming GET to an API path and turns its server-sent event stream into a flow of
 * decoded SseMessage values. Each collector starts its own request, and the flow runs on
 * Dispatchers.Default. The response is read line by line, and data lines are gathered until a
 * blank line closes the event. A 401 response notifies SessionInvalidationBus and ends the flow
 * with no items.
 */
package com.jalrovik.icab.shared.data.realtime

import com.jalrovik.icab.shared.data.api.ApiConfig
import com.jalrovik.icab.shared.data.api.SessionInvalidationBus
import com.jalrovik.icab.shared.data.api.sharedJson
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.decodeFromString

class SseClient(
    private val httpClient: HttpClient,
) {
    fun connect(path: String): Flow<SseMessage> = flow {
        val statement = httpClient.prepareGet(ApiConfig.apiUrl(path))

        statement.execute { response ->
            if (response.status == HttpStatusCode.Unauthorized) {
                SessionInvalidationBus.notifyInvalid()
                return@execute
            }

            val channel = response.bodyAsChannel()
            val eventBuffer = StringBuilder()

            while (!channel.isClosedForRead) {
                // A null line means the stream ended, so the loop stops and the flow completes.
                val line = channel.readUTF8Line() ?: break
                when {
                    // A blank line ends the current event
                    line.isEmpty() -> {
                        if (eventBuffer.isNotEmpty()) {
                            val json = eventBuffer.toString()
                            eventBuffer.clear()
                            // An event whose JSON does not decode as SseMessage is dropped without
                            // failing the flow.
                            runCatching { sharedJson.decodeFromString<SseMessage>(json) }
                                .getOrNull()
                                ?.let { emit(it) }
                        }
                    }
                    // SSE comment line
                    line.startsWith(":") -> {}
                    // Text after the prefix has its leading spaces trimmed and is appended with no
                    // separator; event, id and other fields match no branch and are ignored.
                    line.startsWith("data:") -> eventBuffer.append(line.removePrefix("data:").trimStart())
                }
            }
        }
    }.flowOn(Dispatchers.Default)
}
