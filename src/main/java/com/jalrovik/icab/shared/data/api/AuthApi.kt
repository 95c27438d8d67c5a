/*
 * Client for the authentication endpoints: OTP send and verify, registration, login, logout,
 * password reset and QR device pairing. Each public method only picks a path and a body, then
 * hands off to one of four request builders: JSON POST, empty POST, GET with query, or multipart
 * POST. All four wrap their send in envelopeCall, which decodes ApiEnvelope<T>, returns Success
 * for a success envelope, maps error envelopes through appErrorFromServer and sorts thrown
 * exceptions into network, parsing or unexpected failures. Session-related server errors also
 * signal SessionInvalidationBus.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ApprovePairingRequest
import com.jalrovik.icab.shared.data.model.ExchangePairingRequest
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.LoginRequest
import com.jalrovik.icab.shared.data.model.LoginResponse
import com.jalrovik.icab.shared.data.model.LogoutResponse
import com.jalrovik.icab.shared.data.model.OtpSendRequest
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.OtpVerifyRequest
import com.jalrovik.icab.shared.data.model.OtpVerifyResponse
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.PasswordResetConfirmBody
import com.jalrovik.icab.shared.data.model.PasswordResetRequestBody
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.model.RegisterResponse
import com.jalrovik.icab.shared.data.model.RejectPairingRequest
import com.jalrovik.icab.shared.data.model.StartPairingRequest
import com.jalrovik.icab.shared.data.model.StartPairingResponse

import io.ktor.client.call.body
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import kotlinx.serialization.SerializationException

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Appends a file part to a multipart form, with a Content-Disposition filename
 * and the file's Content-Type.
 */
internal fun FormBuilder.appendFile(key: String, file: FileBytes) {
    // The part carries the raw bytes as given; the filename is placed between quotes unchanged,
    // and the MIME type is sent as the part's Content-Type.
    append(
        key = key,
        value = file.bytes,
        headers = Headers.build {
            append(
                HttpHeaders.ContentDisposition,
                "filename=\"${file.filename}\"",
            )
            append(HttpHeaders.ContentType, file.mimeType)
        },
    )
}

/**
 * Holds no state of its own; every call reads the current ApiConfig URL and uses the HTTP client
 * held by the ApiClient.
 */
class AuthApi(private val client: ApiClient) {

    suspend fun sendOtp(phone: String): ApiResult<OtpSendResponse> =
        postJson<OtpSendRequest, OtpSendResponse>(
            path = "/auth/otp/send",
            body = OtpSendRequest(phone = phone),
        )

    suspend fun verifyOtp(phone: String, code: String): ApiResult<OtpVerifyResponse> =
        postJson<OtpVerifyRequest, OtpVerifyResponse>(
            path = "/auth/otp/verify",
            body = OtpVerifyRequest(phone = phone, code = code),
        )

    /** Inscription : multipart + en-tête OTP. */
    suspend fun register(payload: RegisterPayload): ApiResult<RegisterResponse> =
        postMultipart<RegisterResponse>(
            path = "/auth/register",
            headers = mapOf("X-OTP-Token" to payload.otpToken),
        ) {
            // RegisterFormBody is itself a FormBuilder function, so it is invoked with this
            // builder to append the text fields and identity document files; the OTP token travels
            // separately in the X-OTP-Token header.
            RegisterFormBody(payload)(this)
        }

    suspend fun login(telephone: String, password: String): ApiResult<LoginResponse> =
        postJson<LoginRequest, LoginResponse>(
            path = "/auth/login",
            body = LoginRequest(telephone = telephone, password = password),
        )

    /**
     * No body and no Content-Type are sent, yet the reply is still decoded as an envelope.
     */
    suspend fun logout(): ApiResult<LogoutResponse> = postEmpty<LogoutResponse>(path = "/auth/logout")

    /**
     * The reply has the same OtpSendResponse shape as sendOtp's.
     */
    suspend fun requestPasswordReset(telephone: String): ApiResult<OtpSendResponse> =
        postJson<PasswordResetRequestBody, OtpSendResponse>(
            path = "/auth/password-reset/request",
            body = PasswordResetRequestBody(telephone = telephone),
        )

    suspend fun resetPassword(
        telephone: String,
        otpCode: String,
        password: String,
    ): ApiResult<GenericSuccess> =
        postJson<PasswordResetConfirmBody, GenericSuccess>(
            path = "/auth/password-reset/confirm",
            body = PasswordResetConfirmBody(
                telephone = telephone,
                otpCode = otpCode,
                password = password,
            ),
        )

    // ── Liaison QR ──

    suspend fun getPendingPairing(): ApiResult<PendingPairingResponse> =
        getJson<PendingPairingResponse>(path = "/auth/pairing/pending")

    /**
     * Both optional fields default to null, so a caller can approve with a selected number, with a
     * QR token, or with neither.
     */
    suspend fun approvePairing(
        sessionId: String,
        selectedNumber: Int? = null,
        qrToken: String? = null,
    ): ApiResult<PairingActionResponse> =
        postJson<ApprovePairingRequest, PairingActionResponse>(
            path = "/auth/pairing/approve",
            body = ApprovePairingRequest(
                sessionId = sessionId,
                selectedNumber = selectedNumber,
                qrToken = qrToken,
            ),
        )

    suspend fun rejectPairing(sessionId: String): ApiResult<PairingActionResponse> =
        postJson<RejectPairingRequest, PairingActionResponse>(
            path = "/auth/pairing/reject",
            body = RejectPairingRequest(sessionId = sessionId),
        )

    suspend fun startPairing(telephone: String): ApiResult<StartPairingResponse> =
        postJson<StartPairingRequest, StartPairingResponse>(
            path = "/auth/pairing/start",
            body = StartPairingRequest(telephone = telephone),
        )

    /**
     * The session id goes in the query string, e.g. /auth/pairing/poll?sessionId=abc.
     */
    suspend fun pollPairing(sessionId: String): ApiResult<PollPairingResponse> =
        getJson<PollPairingResponse>(
            path = "/auth/pairing/poll",
            queryParams = mapOf("sessionId" to sessionId),
        )

    /**
     * A completed pairing yields the same LoginResponse as a password login.
     */
    suspend fun exchangePairing(sessionId: String): ApiResult<LoginResponse> =
        postJson<ExchangePairingRequest, LoginResponse>(
            path = "/auth/pairing/exchange",
            body = ExchangePairingRequest(sessionId = sessionId),
        )

    /**
     * Reified type parameters let setBody serialize Req, and let envelopeCall decode
     * ApiEnvelope<Res>, with their real types at each call site; extra headers are added after the
     * JSON content type.
     */
    private suspend inline fun <reified Req, reified Res> postJson(
        path: String,
        body: Req,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<Res> = envelopeCall {
        client.httpClient.post(ApiConfig.apiUrl(path)) {
            contentType(ContentType.Application.Json)
            headers.forEach { (key, value) -> header(key, value) }
            setBody(body)
        }
    }

    private suspend inline fun <reified Res> postEmpty(
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<Res> = envelopeCall {
        client.httpClient.post(ApiConfig.apiUrl(path)) {
            headers.forEach { (key, value) -> header(key, value) }
        }
    }

    /**
     * Query entries with null values are skipped, not sent as empty parameters.
     */
    private suspend inline fun <reified Res> getJson(
        path: String,
        queryParams: Map<String, String?> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<Res> = envelopeCall {
        client.httpClient.get(ApiConfig.apiUrl(path)) {
            queryParams.forEach { (key, value) -> if (value != null) parameter(key, value) }
            headers.forEach { (key, value) -> header(key, value) }
        }
    }

    /**
     * The parts block runs when formData builds the part list, before the request is sent.
     */
    private suspend inline fun <reified Res> postMultipart(
        path: String,
        headers: Map<String, String> = emptyMap(),
        noinline parts: FormBuilder.() -> Unit,
    ): ApiResult<Res> = envelopeCall {
        client.httpClient.post(ApiConfig.apiUrl(path)) {
            headers.forEach { (key, value) -> header(key, value) }
            setBody(MultiPartFormDataContent(formData(parts)))
        }
    }

    /**
     * Exécute la requête et décode l'enveloppe ; une réponse illisible devient une erreur serveur,
     * les erreurs de session notifient [SessionInvalidationBus].
     */
    private suspend inline fun <reified T> envelopeCall(send: () -> HttpResponse): ApiResult<T> {
        // The send lambda is called inside the try, so exceptions from building or sending the
        // request in any helper reach the catches below.
        try {
            val response = send()
            // Every failure while decoding is caught here, including a SerializationException, and
            // becomes AppError.Server with the HTTP status; for example, HTTP 500 yields "Réponse
            // serveur invalide (HTTP 500)".
            val envelope = try {
                response.body<ApiEnvelope<T>>()
            } catch (e: Throwable) {
                // Cancellation is rethrown from this inner catch rather than reported as an
                // invalid response.
                if (e is CancellationException) throw e
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            // Copying data into a local lets the null check narrow it for Success.
            val data = envelope.data
            if (envelope.success && data != null) {
                return ApiResult.Success(data)
            }
            // A success envelope with null data still counts as success, and Unit is returned in
            // place of a payload; the cast holds for calls typed Unit, such as GenericSuccess.
            if (envelope.success) {
                @Suppress("UNCHECKED_CAST")
                return ApiResult.Success(Unit as T)
            }
            // Missing error details fall back to UNKNOWN_ERROR and a generic message.
            val error = appErrorFromServer(
                envelope.error?.name ?: "UNKNOWN_ERROR",
                envelope.error?.message ?: "Erreur inconnue.",
            )
            // Only these three error kinds signal session invalidation; the Failure is returned
            // either way.
            if (error is AppError.NoSession || error is AppError.InvalidSession || error is AppError.NotAuthorized) {
                SessionInvalidationBus.notifyInvalid()
            }
            return ApiResult.Failure(error)
        } catch (e: IOException) {
            return ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            // Serialization errors that reach this catch come from send, because response decoding
            // is caught above.
            return ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            return ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
