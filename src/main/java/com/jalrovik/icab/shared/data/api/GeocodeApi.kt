/*
 * GeocodeApi sends GET requests for address autocomplete and reverse geocoding through the
 * HttpClient held by ApiClient, and turns every outcome into an ApiResult. Both methods follow the
 * same path: build the URL from ApiConfig with query parameters, execute the request, decode the
 * `{ success, data, error }` envelope, then branch on success and data. Server errors go through
 * appErrorFromServer, and session-related errors are also reported to SessionInvalidationBus.
 * Exceptions are mapped by type through networkAppError, parsingAppError or unexpectedAppError.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.GeocodeResult
import com.jalrovik.icab.shared.data.model.ReverseGeocodeResult

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

import java.io.IOException

import kotlinx.serialization.SerializationException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Client API de géocodage (geocode + reverse-geocode).
 *
 *   GET  /geocode?q=<query>&limit=<n>
 *   GET  /reverse-geocode?lat=<lat>&lon=<lon>
 *
 * Envelope standard `{ success, data, error }`, erreurs mappées via
 * `appErrorFromServer` ; les erreurs de session sont signalées à
 * [SessionInvalidationBus].
 */
class GeocodeApi(private val client: ApiClient) {

    /**
     * Auto-complétion géographique.
     */
    suspend fun search(
        query: String,
        limit: Int = 5,
    ): ApiResult<List<GeocodeResult>> = try {
        // The statement is built from a fresh HttpRequestBuilder and run on client.httpClient, so
        // the request goes through that client's configuration.
        val response = HttpStatement(
            HttpRequestBuilder().apply {
                url(ApiConfig.apiUrl("/geocode"))
                parameter("q", query)
                // The limit is sent as text, so search("Par") with the default limit requests
                // /geocode?q=Par&limit=5.
                parameter("limit", limit.toString())
                method = HttpMethod.Get
            },
            client.httpClient,
        ).execute()
        // A body that cannot be decoded as the envelope returns early with a Server error that
        // carries the status code, so an HTML 502 page yields "HTTP 502". Cancellation is rethrown
        // from this inner catch rather than turned into that error.
        val body = try {
            response.body<ApiEnvelope<List<GeocodeResult>>>()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
        }
        // A success envelope with data becomes Success.
        if (body.success && body.data != null) {
            ApiResult.Success(body.data)
        } else if (body.success) {
            // Réponse sans data : aucun résultat.
            ApiResult.Success(emptyList())
        } else {
            val payload = body.error
            // A missing error payload or missing fields fall back to UNKNOWN_ERROR and a generic
            // message before mapping.
            val err = appErrorFromServer(payload?.name ?: "UNKNOWN_ERROR", payload?.message ?: "Erreur inconnue.")
            // Only these three error kinds notify the bus. Any other server error becomes a
            // Failure without a notification.
            if (err is AppError.NoSession || err is AppError.InvalidSession || err is AppError.NotAuthorized) {
                SessionInvalidationBus.notifyInvalid()
            }
            ApiResult.Failure(err)
        }
    } catch (e: IOException) {
        // Failures outside the inner decoding catch are classified here. I/O problems become
        // network errors, serialization problems become parsing errors, and anything else is
        // unexpected.
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))
    }

    /**
     * Géocodage inverse — coordonnées GPS → libellé humain.
     */
    suspend fun reverse(
        latitude: Double,
        longitude: Double,
    ): ApiResult<ReverseGeocodeResult> = try {
        val response = HttpStatement(
            HttpRequestBuilder().apply {
                url(ApiConfig.apiUrl("/reverse-geocode"))
                // Coordinates use Double.toString, so 48.85 is sent as "48.85", but a very small
                // value such as 0.0001 is sent as "1.0E-4".
                parameter("lat", latitude.toString())
                parameter("lon", longitude.toString())
                method = HttpMethod.Get
            },
            client.httpClient,
        ).execute()
        val body = try {
            response.body<ApiEnvelope<ReverseGeocodeResult>>()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
        }
        if (body.success && body.data != null) {
            ApiResult.Success(body.data)
        } else if (body.success) {
            // Réponse sans data : le cast échoue et tombe dans le catch Throwable.
            @Suppress("CAST_NEVER_SUCCEEDS")
            ApiResult.Success(Unit as ReverseGeocodeResult)
        } else {
            // Server errors are mapped and reported to the session bus exactly as in search.
            val payload = body.error
            val err = appErrorFromServer(payload?.name ?: "UNKNOWN_ERROR", payload?.message ?: "Erreur inconnue.")
            if (err is AppError.NoSession || err is AppError.InvalidSession || err is AppError.NotAuthorized) {
                SessionInvalidationBus.notifyInvalid()
            }
            ApiResult.Failure(err)
        }
    } catch (e: IOException) {
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))
    }
}
