/*
 * Wraps the staff authentication API and keeps StaffSessionManager in step with each call's
 * outcome. Login and pairing exchange store the returned token and user only on success, and
 * refreshMe replaces only the stored user. Logout clears the session whatever the server answers.
 * Password, pending-pairing, approve, reject, start and poll calls pass straight through without
 * touching the session, so they never change local login state.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.StaffAuthApi
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import com.jalrovik.icab.shared.data.model.RoleLoginResponse
import com.jalrovik.icab.shared.data.model.StaffUser
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import com.jalrovik.icab.shared.data.storage.StaffSessionManager

/**
 * Auth du personnel. Expose des appels typés et
 * synchronise [StaffSessionManager].
 */
class StaffAuthRepository(
    private val api: StaffAuthApi,
    private val session: StaffSessionManager,
) {
    /**
     * On a failure the session is not written, so any previously stored token and user stay as
     * they were.
     */
    suspend fun login(username: String, password: String): ApiResult<RoleLoginResponse> {
        val result = api.login(username, password)
        if (result is ApiResult.Success) session.login(result.data.token, result.data.user)
        return result
    }

    suspend fun logout(): ApiResult<Unit> {
        val result = api.logout()
        session.logout() // session vidée même si l'appel échoue
        // The success payload is dropped and replaced by Unit, while a Failure is returned
        // unchanged, so callers only learn whether the server accepted the logout.
        return when (result) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Failure -> result
        }
    }

    /** Recharge les infos du staff connecté. */
    suspend fun refreshMe(): ApiResult<StaffUser> {
        // Only the user is refreshed; the stored token is left as it is, and a failed call keeps
        // the old user.
        val result = api.me()
        if (result is ApiResult.Success) session.updateUser(result.data)
        return result
    }

    /**
     * These calls return the API's result unchanged; a successful password change or reset does
     * not log in or update the session.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String) =
        api.changePassword(currentPassword, newPassword)

    suspend fun requestPasswordReset(telephone: String) = api.requestPasswordReset(telephone)

    suspend fun resetPassword(telephone: String, otpCode: String, password: String) =
        api.resetPassword(telephone, otpCode, password)

    suspend fun getPendingPairing(): ApiResult<PendingPairingResponse> = api.getPendingPairing()

    /**
     * When no selectedNumber is given, null is forwarded to the API.
     */
    suspend fun approvePairing(sessionId: String, selectedNumber: Int? = null): ApiResult<PairingActionResponse> =
        api.approvePairing(sessionId, selectedNumber)

    suspend fun rejectPairing(sessionId: String): ApiResult<PairingActionResponse> =
        api.rejectPairing(sessionId)

    // ===== Pairing =====

    suspend fun startPairing(identifiant: String): ApiResult<StartPairingResponse> =
        api.startPairing(identifiant)

    suspend fun pollPairing(sessionId: String): ApiResult<PollPairingResponse> =
        api.pollPairing(sessionId)

    /** Échange un pairing contre un jeton — ouvre la session staff si succès. */
    suspend fun exchangePairing(sessionId: String): ApiResult<RoleLoginResponse> {
        // Opens the session exactly like login does, so a successful exchange replaces any current
        // token and user.
        val result = api.exchangePairing(sessionId)
        if (result is ApiResult.Success) session.login(result.data.token, result.data.user)
        return result
    }
}
