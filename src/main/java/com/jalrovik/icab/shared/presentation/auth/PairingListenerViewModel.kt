/*
 * Watches the session and, while it is authenticated, polls the auth repository every three
 * seconds for a pending pairing request, exposing it with busy and error flags as state flows.
 * Leaving the authenticated state cancels the poll and clears the request and error. The approve
 * and reject calls all go through runAction, which marks busy, clears the error, and on success
 * drops the pending request so the UI stops showing it.
 */
package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.PendingPairing
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class PairingListenerViewModel(
    private val auth: AuthRepository,
    private val session: SessionManager,
) : ViewModel() {

    private val _pending = MutableStateFlow<PendingPairing?>(null)
    val pending: StateFlow<PendingPairing?> = _pending.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var pollJob: Job? = null

    init {
        viewModelScope.launch {
            session.state.collectLatest { s ->
                if (s is SessionState.Authenticated) startPolling() else stopPolling()
            }
        }
    }

    private fun startPolling() {
        // Repeated Authenticated emissions reach here while a loop is still running, and this
        // return keeps it to a single loop.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (true) {
                // A failed result or a thrown exception leaves the last pending value in place,
                // and only a success replaces it, possibly with null.
                runCatching { auth.getPendingPairing() }.onSuccess { res ->
                    if (res is ApiResult.Success) _pending.value = res.data.pending
                }
                delay(3_000)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        _pending.value = null
        _error.value = null
    }

    fun dismiss() {
        _pending.value = null
        _error.value = null
    }

    fun approveNumber(sessionId: String, number: Int) = runAction { auth.approvePairing(sessionId, number) }

    fun approveQr(sessionId: String, qrToken: String) = runAction { auth.approvePairing(sessionId, qrToken = qrToken) }

    fun approvePush(sessionId: String) = runAction { auth.approvePairing(sessionId) }

    fun reject(sessionId: String) = runAction { auth.rejectPairing(sessionId) }

    private fun runAction(block: suspend () -> ApiResult<*>) {
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            // An exception becomes null here and falls to the generic message below, and busy is
            // reset in every case.
            val res = runCatching { block() }.getOrNull()
            when (res) {
                is ApiResult.Success<*> -> _pending.value = null
                is ApiResult.Failure -> _error.value = res.error.userMessage
                else -> _error.value = "Action impossible. Vérifiez votre connexion et réessayez."
            }
            _busy.value = false
        }
    }
}
