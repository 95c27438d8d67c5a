/*
 * Fetches the in-app message list with one GET request and reports every outcome as an ApiResult
 * rather than a thrown exception; only coroutine cancellation is rethrown. The request is built by
 * hand on the shared client's HttpClient. The body is decoded as an ApiEnvelope, and a failed
 * envelope is mapped through appErrorFromServer. Transport, decoding and other exceptions go to
 * the shared mappers networkAppError, parsingAppError and unexpectedAppError.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.Message

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

import java.io.IOException

import kotlinx.serialization.SerializationException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Messagerie in-app (GET /messages).
 */
class MessagesApi(
    private val client: ApiClient,
) {

    @Suppress("UNCHECKED_CAST")
    suspend fun list(): ApiResult<List<Message>> {
        val query: Map<String, String?> = emptyMap()
        val headers: Map<String, String> = emptyMap()
        return try {
            val httpClient = client.httpClient
            val url = ApiConfig.apiUrl("/messages")
            val builder = HttpRequestBuilder()
            builder.url(url)
            // Null query values are skipped rather than sent. With the empty maps above, both
            // loops add nothing.
            for ((key, value) in query) {
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            for ((key, value) in headers) {
                builder.header(key, value)
            }
            builder.method = HttpMethod.Get
            val response = HttpStatement(builder, httpClient).execute()
            // Un corps illisible ou absent est signalé comme réponse serveur invalide.
            val envelope = try {
                response.body<ApiEnvelope<List<Message>>>()
            } catch (t: Throwable) {
                // Rethrowing keeps a cancelled call from being reported as an invalid server
                // response.
                if (t is CancellationException) throw t
                // This return leaves list() directly, so a SerializationException raised while
                // decoding the body never reaches parsingAppError below.
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success && envelope.data == null) {
                ApiResult.Success(emptyList())
            } else {
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val error = appErrorFromServer(name, message)
                // Only these three session-related errors notify SessionInvalidationBus. Every
                // other server error is just returned as a Failure.
                if (error is AppError.NoSession || error is AppError.InvalidSession ||
                    error is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(error)
            }
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            // unexpectedAppError rethrows cancellation and hands exceptions that look
            // network-related to networkAppError.
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
