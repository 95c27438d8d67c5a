/*
 * Fetches the vehicle list, optionally filtered by category, and turns the server's envelope into
 * an ApiResult. The success flag decides between returning data and mapping the server error.
 * Network, parsing and other exceptions each become their own failure.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.Vehicule
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.encodeURLParameter
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException

class VehiculesApi(private val client: ApiClient) {

    suspend fun list(categorie: String? = null): ApiResult<List<Vehicule>> =
        try {
            // A null or blank category asks for every vehicle; otherwise the value is URL-encoded
            // into the query string.
            val path = if (categorie.isNullOrBlank()) "/vehicules" else "/vehicules?categorie=${categorie.encodeURLParameter()}"
            val response = client.httpClient.get(ApiConfig.apiUrl(path))
            // A body that cannot be decoded becomes a Server failure carrying the HTTP status,
            // rather than reaching the later catch blocks; cancellation is rethrown.
            val envelope = runCatching { response.body<ApiEnvelope<List<Vehicule>>>() }
                .onFailure { if (it is CancellationException) throw it }.getOrNull()
                ?: return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))

            if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success) {
                ApiResult.Success(emptyList())
            } else {
                val error = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue.",
                )
                // Session and authorization errors also notify the invalidation bus before the
                // failure is returned.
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
