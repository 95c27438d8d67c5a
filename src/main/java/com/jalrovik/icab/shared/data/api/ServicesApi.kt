/*
 * Fetches the list of services, optionally filtered by category, and turns the server's envelope
 * into an ApiResult of a Service list. The request, envelope decoding, error mapping and
 * session-invalidation signal follow the same sequence as the route call. The category goes into
 * the path string, not through the query map.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.Service
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.SerializationException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

class ServicesApi(private val client: ApiClient) {

    /**
     * A null, empty or blank categorie asks for every service, with no filter.
     */
    suspend fun list(categorie: String? = null): ApiResult<List<Service>> {
        // The value is percent-encoded before it is appended, so "a&b" becomes categorie=a%26b and
        // cannot split into a second parameter.
        val path = if (categorie.isNullOrBlank()) "/services" else "/services?categorie=${categorie.encodeURLParameter()}"
        val query: Map<String, String?> = emptyMap()
        val headers: Map<String, String> = emptyMap()
        return try {
            val builder = HttpRequestBuilder()
            builder.url(ApiConfig.apiUrl(path))
            query.forEach { (key, value) -> if (value != null) builder.parameter(key, value) }
            headers.forEach { (key, value) -> builder.header(key, value) }
            builder.method = HttpMethod.Get
            val response = HttpStatement(builder, client.httpClient).execute()
            // An unreadable body yields null and is reported with the HTTP status
            val envelope: ApiEnvelope<List<Service>>? = try {
                response.body<ApiEnvelope<List<Service>>>()
            } catch (e: Throwable) {
                // Cancellation is rethrown; any other decoding failure is reported with the HTTP
                // status instead.
                if (e is CancellationException) throw e
                null
            }
            if (envelope == null) {
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else {
                val data = envelope.data
                when {
                    envelope.success && data != null -> ApiResult.Success(data)
                    // A successful envelope that carries no data is treated as an empty list, not
                    // as an error.
                    envelope.success && data == null -> ApiResult.Success(emptyList())
                    else -> {
                        // A missing error name or message falls back to fixed defaults before the
                        // error is classified.
                        val error = appErrorFromServer(
                            envelope.error?.name ?: "UNKNOWN_ERROR",
                            envelope.error?.message ?: "Erreur inconnue.",
                        )
                        if (error is AppError.NoSession || error is AppError.InvalidSession ||
                            error is AppError.NotAuthorized
                        ) {
                            // Tells the platform layer that the session is no longer valid,
                            // through whatever handler was registered.
                            SessionInvalidationBus.notifyInvalid()
                        }
                        ApiResult.Failure(error)
                    }
                }
            }
        } catch (e: IOException) {
            // IOException is checked before the catch-all, so connection problems become network
            // errors, not unexpected ones.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            // Any throwable not caught by the branches above becomes an unexpected-error failure.
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
