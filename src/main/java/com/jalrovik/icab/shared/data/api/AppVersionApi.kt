/*
 * Fetches the active release for one platform with a single GET and turns the reply into an
 * ApiResult. The body is decoded as ApiEnvelope<AppRelease>. A success envelope with data becomes
 * Success. An error envelope is mapped by appErrorFromServer. Thrown exceptions are sorted by type
 * into network, parsing or unexpected failures.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.AppRelease

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter

import java.io.IOException

import kotlinx.serialization.SerializationException
import kotlin.coroutines.cancellation.CancellationException

/**
 * App version endpoints. Wraps `GET /app-version/latest?platform=...` and surfaces the
 * currently-active release the client should be running.
 */
class AppVersionApi(private val client: ApiClient) {

    /**
     * Latest active release for [platform]. Network, parsing and unexpected failures are
     * returned as [ApiResult.Failure]; server-side session errors also notify [SessionInvalidationBus].
     */
    suspend fun getLatest(platform: String): ApiResult<AppRelease> {
        // Values may be null so an entry can be left out; the loop below adds only non-null pairs,
        // so "android" becomes ?platform=android.
        val query: Map<String, String?> = mapOf("platform" to platform)
        val headers: Map<String, String> = emptyMap()
        return try {
            val response = client.httpClient.get(ApiConfig.apiUrl("/app-version/latest")) {
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
                for ((key, value) in headers) {
                    header(key, value)
                }
            }
            // Any decode failure is caught here, so a malformed body ends as AppError.Server
            // carrying the HTTP status rather than in the SerializationException branch below.
            val envelope = try {
                response.body<ApiEnvelope<AppRelease>>()
            } catch (e: Throwable) {
                // Cancellation is rethrown from this inner catch so it is not reported as an
                // invalid server response.
                if (e is CancellationException) throw e
                return ApiResult.Failure(
                    AppError.Server("R\u00e9ponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            when {
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                // A success without data is not an AppRelease; this cast throws and ends as an unexpected error.
                envelope.success && envelope.data == null -> ApiResult.Success(Unit as AppRelease)
                else -> {
                    // An error envelope without an error object still maps, to UNKNOWN_ERROR with
                    // a generic message.
                    val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                    val message = envelope.error?.message ?: "Erreur inconnue."
                    val appError = appErrorFromServer(name, message)
                    // Only these three session-related errors signal SessionInvalidationBus; the
                    // Failure is returned in every case.
                    if (appError is AppError.NoSession || appError is AppError.InvalidSession ||
                        appError is AppError.NotAuthorized
                    ) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(appError)
                }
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
