/*
 * Passes AuthApi calls through and, where a call yields credentials, records them in
 * SessionManager. verifyOtp, login and exchangePairing write to the session only on
 * ApiResult.Success and return the result unchanged, while logout clears the session whatever the
 * server answers. Every other call returns the API result directly.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.model.LoginResponse
import com.jalrovik.icab.shared.data.model.OtpVerifyResponse
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.model.RegisterResponse
import com.jalrovik.icab.shared.data.storage.SessionManager

class AuthRepository(
    private val api: AuthApi,
    private val session: SessionManager,
) {
    suspend fun sendOtp(phone: String) = api.sendOtp(phone)

    /**
     * Only a Success stores the OTP token; a Failure leaves the session as it was and is returned
     * for the caller to handle.
     */
    suspend fun verifyOtp(phone: String, code: String): ApiResult<OtpVerifyResponse> {
        val result = api.verifyOtp(phone, code)
        if (result is ApiResult.Success) {
            session.storeOtpToken(result.data.token)
        }
        return result
    }

    /**
     * Unlike verifyOtp and login, register does not write its response to the session.
     */
    suspend fun register(payload: RegisterPayload): ApiResult<RegisterResponse> {
        val result = api.register(payload)
        return result
    }

    suspend fun login(telephone: String, password: String): ApiResult<LoginResponse> {
        val result = api.login(telephone, password)
        if (result is ApiResult.Success) {
            session.login(result.data.token, result.data.user)
        }
        return result
    }

    suspend fun logout(): ApiResult<Unit> {
        val result = api.logout()
        // The local session is cleared before the result is inspected, so a failed server logout
        // still clears local session state. A Success payload is replaced by Unit, and a Failure
        // is returned as is.
        session.logout()
        return when (result) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Failure -> result
        }
    }

    suspend fun requestPasswordReset(telephone: String) = api.requestPasswordReset(telephone)

    suspend fun resetPassword(telephone: String, otpCode: String, password: String) =
        api.resetPassword(telephone, otpCode, password)

    suspend fun getPendingPairing() = api.getPendingPairing()

    suspend fun approvePairing(
        sessionId: String,
        selectedNumber: Int? = null,
        qrToken: String? = null,
    ) = api.approvePairing(sessionId, selectedNumber, qrToken)

    suspend fun rejectPairing(sessionId: String) = api.rejectPairing(sessionId)

    suspend fun startPairing(telephone: String) = api.startPairing(telephone)

    suspend fun pollPairing(sessionId: String) = api.pollPairing(sessionId)

    suspend fun exchangePairing(sessionId: String): ApiResult<LoginResponse> {
        val result = api.exchangePairing(sessionId)
        if (result is ApiResult.Success) {
            session.login(result.data.token, result.data.user)
        }
        return result
    }
}
