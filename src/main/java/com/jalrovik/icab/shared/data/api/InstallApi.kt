/*
 * Registers a device installation with the server and turns every outcome into an ApiResult.
 * register builds the request body, posts it as JSON through the shared HTTP client, then decodes
 * a success/data/error envelope. A successful envelope yields its data, or a default response when
 * data is null. A failed envelope is mapped to an AppError, and session-related errors are also
 * broadcast on SessionInvalidationBus. IO, serialization and other thrown errors become failures.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.InstallRegisterRequest
import com.jalrovik.icab.shared.data.model.InstallRegisterResponse
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlin.coroutines.cancellation.CancellationException

class InstallApi(
    private val client: ApiClient,
) {
    suspend fun register(
        deviceId: String,
        platform: String,
        telephone: String?,
        appVersion: String,
    ): ApiResult<InstallRegisterResponse> {
        val request = InstallRegisterRequest(
            deviceId = deviceId,
            platform = platform,
            telephone = telephone,
            appVersion = appVersion,
        )
        // This map is empty, so the loop in the request block adds no headers; any entry placed
        // here would be sent alongside the JSON content type.
        val headers = emptyMap<String, String>()
        return try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/install/register")) {
                contentType(ContentType.Application.Json)
                headers.forEach { (key, value) -> header(key, value) }
                setBody(request)
            }
            // If the body cannot be decoded as an envelope, register returns at once with a server
            // error that carries the status code. For example, an HTML 502 page gives "(HTTP
            // 502)".
            val envelope = try {
                response.body<ApiEnvelope<InstallRegisterResponse>>()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                return ApiResult.Failure(
                    AppError.Server("R\u00e9ponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success && envelope.data == null) {
                // When the success flag is set but data is null, the call still succeeds and
                // returns a default-constructed response.
                ApiResult.Success(InstallRegisterResponse())
            } else {
                // A missing error name or message falls back to fixed defaults before it is mapped
                // to an AppError.
                val error = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue.",
                )
                // Session invalide : on prévient les observateurs.
                if (error is AppError.NoSession || error is AppError.InvalidSession || error is AppError.NotAuthorized) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(error)
            }
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
