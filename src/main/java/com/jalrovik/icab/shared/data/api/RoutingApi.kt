/*
 * Requests a distance and duration estimate between two coordinate pairs and turns the server's
 * envelope into an ApiResult of RouteResult. route builds a GET request with from and to query
 * parameters and runs it on the shared client's HttpClient. It then decodes the ApiEnvelope and
 * maps success, a server error or a thrown exception to Success or Failure. Server errors classed
 * as NoSession, InvalidSession or NotAuthorized also fire SessionInvalidationBus before the
 * Failure is returned.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.RouteApiData
import com.jalrovik.icab.shared.data.model.RouteResult
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.SerializationException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/** GET /route — estimation distance/durée (réponse en mètres/secondes). */
class RoutingApi(private val client: ApiClient) {

    suspend fun route(
        departLat: Double,
        departLng: Double,
        arriveeLat: Double,
        arriveeLng: Double,
    ): ApiResult<RouteResult> {
        // Each point is sent as "lat,lng" in Double's default text form, so 48.85 and 2.35 give
        // from=48.85,2.35; a null value here would be skipped when the parameters are added.
        val query: Map<String, String?> = mapOf(
            "from" to "$departLat,$departLng",
            "to" to "$arriveeLat,$arriveeLng",
        )
        val headers: Map<String, String> = emptyMap()
        val result: ApiResult<RouteApiData> = try {
            val builder = HttpRequestBuilder()
            builder.url(ApiConfig.apiUrl("/route"))
            query.forEach { (key, value) -> if (value != null) builder.parameter(key, value) }
            headers.forEach { (key, value) -> builder.header(key, value) }
            builder.method = HttpMethod.Get
            // Transport failures raised by execute end in the IOException branch below and become
            // network errors.
            val response = HttpStatement(builder, client.httpClient).execute()
            // An unreadable body yields null and is reported with the HTTP status
            val envelope: ApiEnvelope<RouteApiData>? = try {
                response.body<ApiEnvelope<RouteApiData>>()
            } catch (e: Throwable) {
                // Cancellation is rethrown rather than swallowed, so a cancelled coroutine is not
                // mistaken for an unreadable body.
                if (e is CancellationException) throw e
                null
            }
            if (envelope == null) {
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else {
                val data = envelope.data
                when {
                    envelope.success && data != null -> ApiResult.Success(data)
                    @Suppress("CAST_NEVER_SUCCEEDS")
                    envelope.success && data == null -> ApiResult.Success(Unit as RouteApiData)
                    else -> {
                        // A missing error name or message falls back to fixed defaults, so
                        // appErrorFromServer always receives non-null strings.
                        val error = appErrorFromServer(
                            envelope.error?.name ?: "UNKNOWN_ERROR",
                            envelope.error?.message ?: "Erreur inconnue.",
                        )
                        if (error is AppError.NoSession || error is AppError.InvalidSession ||
                            error is AppError.NotAuthorized
                        ) {
                            // Calls the registered handler synchronously on this coroutine; if no
                            // handler has been set, nothing happens.
                            SessionInvalidationBus.notifyInvalid()
                        }
                        ApiResult.Failure(error)
                    }
                }
            }
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            // Catch order matters: IOException and SerializationException get specific errors
            // first, and any other throwable becomes an unexpected-error failure.
            ApiResult.Failure(unexpectedAppError(e))
        }
        // Failures pass through unchanged, and only success data is reshaped; geometry is kept as
        // its toString() text.
        return when (val r = result) {
            is ApiResult.Success -> ApiResult.Success(
                RouteResult(
                    distanceMeters = r.data.distanceMeters,
                    durationSeconds = r.data.durationSeconds,
                    geometryGeoJson = r.data.geometry.toString(),
                ),
            )
            is ApiResult.Failure -> r
        }
    }
}
