/*
 * Sends a coupon code and phone number as a JSON POST to the coupon validation endpoint and turns
 * the outcome into an ApiResult. The request goes through the shared ApiClient's HTTP client, and
 * the reply is decoded as an ApiEnvelope. A successful envelope yields Success, while a failed one
 * is mapped through appErrorFromServer. Session-related errors also notify SessionInvalidationBus
 * before the failure is returned, and transport, parsing and other exceptions each map to their
 * own AppError helper.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ValidateCouponRequest
import com.jalrovik.icab.shared.data.model.ValidateCouponResponse
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Client API du module Coupons.
 */
public class CouponsApi internal constructor(
    private val client: ApiClient,
) {
    /**
     * Valide un code promo via `POST /coupons/validate`.
     *
     * @param code code promo saisi par l'utilisateur.
     * @param telephone téléphone du demandeur.
     */
    public suspend fun validate(
        code: String,
        telephone: String,
    ): ApiResult<ValidateCouponResponse> {
        val request = ValidateCouponRequest(code = code, telephone = telephone)
        val headers = emptyMap<String, String>()
        return try {
            val response = client.httpClient.prepareRequest {
                url(ApiConfig.apiUrl("/coupons/validate"))
                contentType(ContentType.Application.Json)
                headers.forEach { (key, value) -> header(key, value) }
                setBody(request)
                method = HttpMethod.Post
            }.execute()
            // Un corps illisible est signalé comme une réponse serveur invalide.
            val envelope = try {
                response.body<ApiEnvelope<ValidateCouponResponse>>()
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine stops instead of being reported as a
                // server error; any other decoding failure returns early with the HTTP status code
                // in the message.
                if (e is CancellationException) throw e
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            when {
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data!!)
                envelope.success && envelope.data == null -> ApiResult.Success(Unit as ValidateCouponResponse)
                else -> {
                    // A missing error block falls back to the name UNKNOWN_ERROR and a generic
                    // message, so appErrorFromServer always receives non-null strings.
                    val error = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    // Les erreurs de session invalident la session courante.
                    if (error is AppError.NoSession ||
                        error is AppError.InvalidSession ||
                        error is AppError.NotAuthorized
                    ) {
                        // Only NoSession, InvalidSession and NotAuthorized trigger this broadcast;
                        // other server errors are returned without touching the session.
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(error)
                }
            }
        } catch (e: IOException) {
            // Network I/O failures raised while executing the request are mapped by
            // networkAppError.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            // Any remaining throwable is wrapped rather than propagated, so callers receive a
            // Failure value.
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
