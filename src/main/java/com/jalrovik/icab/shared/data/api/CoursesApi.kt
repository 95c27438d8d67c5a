/*
 * Wraps the passenger course endpoints around the shared Ktor client held by ApiClient and turns
 * each outcome into an ApiResult instead of letting failures escape. Each JSON method follows the
 * same path: it builds the URL with ApiConfig.apiUrl, sends the request, and decodes the body as
 * an ApiEnvelope of the expected type. It then maps a success with data, a success without data,
 * or an error envelope to a result. Error envelopes go through appErrorFromServer, and when the
 * AppError is one of three session-related kinds, SessionInvalidationBus.notifyInvalid is called
 * before the failure is returned. The invoice download alone reads raw bytes and judges the
 * response by its HTTP status.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.CancelCourseRequest
import com.jalrovik.icab.shared.data.model.CancelCourseResponse
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.CourseMeta
import com.jalrovik.icab.shared.data.model.CoursesPage
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.CreateCourseResponse
import com.jalrovik.icab.shared.data.model.PositionReportRequest
import com.jalrovik.icab.shared.data.model.PositionReportResponse
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlin.coroutines.cancellation.CancellationException

/**
 * API passagers : `GET /courses`, `POST /courses`, `GET /courses/:id`,
 * `POST /courses/:id/cancel`, `POST /position` et facture PDF.
 *
 * `POST /courses` exige l'en-tête `X-OTP-Token`, d'où le paramètre `otpToken` requis ici.
 *
 * Les réponses JSON arrivent dans une [ApiEnvelope] : `data` devient un [ApiResult.Success],
 * une erreur serveur devient un [ApiResult.Failure] (et signale une session invalide le cas échéant).
 */
class CoursesApi(private val client: ApiClient) {

    /**
     * Defaults ask for page 1 with 10 items; for example list(page = 2) sends page=2 and limit=10
     * and no status parameter, because a null status is skipped when the query is applied.
     */
    suspend fun list(page: Int = 1, limit: Int = 10, status: String? = null): ApiResult<CoursesPage> {
        // Numbers are turned into strings so every entry has the same String? value type and null
        // values can be dropped in one pass inside the request builder.
        val query = mapOf("page" to page.toString(), "limit" to limit.toString(), "status" to status)
        return try {
            val response = client.httpClient.get(ApiConfig.apiUrl("/courses")) {
                // Les paramètres null ne sont pas envoyés.
                query.forEach { (key, value) -> if (value != null) parameter(key, value) }
            }
            // A body that does not decode as an envelope, such as an HTML error page, is returned
            // here as a server error carrying the HTTP status. This covers any failure but a
            // cancellation while reading the response, so response decoding errors never reach the
            // outer SerializationException branch.
            val envelope = try {
                response.body<ApiEnvelope<CoursesPage>>()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }
            when {
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                // A success envelope with no data yields an empty page with a default CourseMeta,
                // so callers get an empty list instead of a failure.
                envelope.success && envelope.data == null -> ApiResult.Success(CoursesPage(emptyList(), CourseMeta()))
                else -> {
                    // Missing error fields fall back to UNKNOWN_ERROR and a generic message, so an
                    // error envelope without an error object still maps to an AppError.
                    val error = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    // Only these three AppError kinds notify the session bus; other server errors
                    // are returned without it, and in both cases the failure is still returned
                    // afterwards.
                    if (error is AppError.NoSession || error is AppError.InvalidSession || error is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(error)
                }
            }
        } catch (e: IOException) {
            // Catch order matters: IOException first, then SerializationException, then any other
            // Throwable; placing the Throwable branch earlier would hide the two specific
            // mappings.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            // Any other exception becomes an unexpected-error failure instead of propagating to
            // the caller.
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /**
     * @param otpToken jeton OTP envoyé dans l'en-tête `X-OTP-Token`.
     */
    suspend fun create(otpToken: String, request: CreateCourseRequest): ApiResult<CreateCourseResponse> {
        // The OTP token is carried in a header map that is applied inside the request builder,
        // since the server requires it on course creation.
        val headers = mapOf("X-OTP-Token" to otpToken)
        return try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/courses")) {
                // The JSON content type is set before setBody so the request object is sent as a
                // JSON body.
                contentType(ContentType.Application.Json)
                headers.forEach { (key, value) -> header(key, value) }
                setBody(request)
            }
            // Envelope handling is the same as in list, with CreateCourseResponse as the payload
            // type.
            val envelope = try {
                response.body<ApiEnvelope<CreateCourseResponse>>()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }
            when {
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                envelope.success && envelope.data == null -> ApiResult.Success(Unit as CreateCourseResponse)
                else -> {
                    val error = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    if (error is AppError.NoSession || error is AppError.InvalidSession || error is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(error)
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

    suspend fun getById(id: String): ApiResult<Course> {
        // The id is interpolated as given into the path, e.g. id 42 gives /courses/42.
        val path = "/courses/$id"
        return try {
            // A plain GET with no query or body, whose response is decoded as an envelope of a
            // single Course.
            val response = client.httpClient.get(ApiConfig.apiUrl(path))
            val envelope = try {
                response.body<ApiEnvelope<Course>>()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }
            when {
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                envelope.success && envelope.data == null -> ApiResult.Success(Unit as Course)
                else -> {
                    val error = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    if (error is AppError.NoSession || error is AppError.InvalidSession || error is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(error)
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

    /**
     * Envoie la position du passager (`POST /position`). accuracy/heading/speed
     * sont optionnels.
     */
    suspend fun reportPosition(
        latitude: Double,
        longitude: Double,
        accuracy: Double? = null,
        heading: Double? = null,
        speed: Double? = null,
    ): ApiResult<PositionReportResponse> {
        // Optional fields stay null in the request object when not supplied; latitude and
        // longitude are passed through without any range check here.
        val request = PositionReportRequest(
            latitude = latitude,
            longitude = longitude,
            accuracy = accuracy,
            heading = heading,
            speed = speed,
        )
        return try {
            // Position reports go to /position rather than under /courses and carry the fix as a
            // JSON body.
            val response = client.httpClient.post(ApiConfig.apiUrl("/position")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val envelope = try {
                response.body<ApiEnvelope<PositionReportResponse>>()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }
            when {
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                // A success without data maps to a default PositionReportResponse, so a bare
                // acknowledgement still counts as success.
                envelope.success && envelope.data == null -> ApiResult.Success(PositionReportResponse())
                else -> {
                    val error = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    if (error is AppError.NoSession || error is AppError.InvalidSession || error is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(error)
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

    /**
     * Chemin du flux de suivi d'une course (`/courses/:id/stream`). Non consommé
     * via [client] ici : exposé pour centraliser le chemin.
     */
    fun streamPath(id: String): String = "/courses/$id/stream"

    /**
     * Annule une course (`POST /courses/:id/cancel`). [raison] est optionnel.
     */
    suspend fun cancel(id: String, raison: String? = null): ApiResult<CancelCourseResponse> {
        val path = "/courses/$id/cancel"
        // The request object is built even when raison is null, so the POST always carries a body.
        val request = CancelCourseRequest(raison)
        return try {
            val response = client.httpClient.post(ApiConfig.apiUrl(path)) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val envelope = try {
                response.body<ApiEnvelope<CancelCourseResponse>>()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }
            when {
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                // A success envelope without data is read as a confirmed cancellation and produces
                // cancelled = true.
                envelope.success && envelope.data == null -> ApiResult.Success(CancelCourseResponse(cancelled = true))
                else -> {
                    val error = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    if (error is AppError.NoSession || error is AppError.InvalidSession || error is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(error)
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

    /**
     * URL de l'endpoint PDF de la facture d'une course (`GET /courses/:id/invoice`).
     */
    fun invoiceUrlFor(id: String): String = ApiConfig.apiUrl("/courses/$id/invoice")

    /**
     * Télécharge le PDF de la facture d'une course (`Accept: application/pdf`).
     * [ApiResult.Success] porte les octets bruts du PDF, sans `ApiEnvelope`.
     */
    suspend fun downloadInvoice(id: String): ApiResult<ByteArray> =
        try {
            // This endpoint bypasses ApiEnvelope; the Accept header asks for the PDF directly from
            // the same URL that invoiceUrlFor returns.
            val response = client.httpClient.get(ApiConfig.apiUrl("/courses/$id/invoice")) {
                header(HttpHeaders.Accept, "application/pdf")
            }
            // Any non-2xx status is a server failure carrying the code, e.g. a 404 gives
            // Téléchargement refusé (HTTP 404); the body is not read, so no error envelope is
            // parsed and the session bus is not notified.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(AppError.Server("Téléchargement refusé (HTTP ${response.status.value})"))
            } else {
                // The whole response body is read into memory as one ByteArray.
                ApiResult.Success(response.readBytes())
            }
        } catch (e: IOException) {
            // There is no SerializationException branch here because nothing is decoded from the
            // body.
            ApiResult.Failure(networkAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
}
