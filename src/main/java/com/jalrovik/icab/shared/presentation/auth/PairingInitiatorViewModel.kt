/*
 * Runs the initiator side of phone pairing. start() checks the number and asks AuthRepository to
 * open a pairing session. It then keeps the session id and moves UiState to PENDING, and
 * startPolling() polls that session in a coroutine until it ends. exchange() turns a server
 * approval into an authenticated state. All UI data lives in one StateFlow changed through copy(),
 * while sessionId and pollJob are shared by start, polling and reset().
 */
package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.PairingMethod
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Flow d'appairage côté initiateur :
 *
 *  [IDLE]      → l'invité saisit son téléphone et lance l'appairage
 *  [PENDING]   → on interroge le serveur toutes les 2 s tant que le
 *                 challenge n'est ni approuvé, ni rejeté, ni expiré.
 *  [APPROVED]  → l'échange de session a réussi ; le state passe à
 *                 authenticated.
 *  [REJECTED|EXPIRED] → fin de l'appairage.
 */
class PairingInitiatorViewModel(
    private val auth: AuthRepository,
) : ViewModel() {

    enum class Status { IDLE, PENDING, APPROVED, REJECTED, EXPIRED }

    /**
     * method and number are filled from the start response. error is cleared only by a new start()
     * or by reset(), so it can still be set after a later success.
     */
    data class UiState(
        val telephone: String = "",
        val starting: Boolean = false,
        val status: Status = Status.IDLE,
        val method: PairingMethod? = null,
        val number: Int? = null,
        val error: String? = null,
        val authenticated: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var pollJob: Job? = null
    private var sessionId: String? = null

    fun onTelephoneChange(value: String) {
        _state.update { it.copy(telephone = value) }
    }

    fun start() {
        val phone = _state.value.telephone.trim()
        if (phone.isEmpty()) {
            _state.update { it.copy(error = "Numéro de téléphone requis.") }
            return
        }
        // Blocks a second start request while the first is in flight, for example after a double
        // tap.
        if (_state.value.starting) return
        _state.update { it.copy(starting = true, error = null) }
        viewModelScope.launch {
            when (val r = auth.startPairing(phone)) {
                is ApiResult.Success -> {
                    sessionId = r.data.sessionId
                    _state.update {
                        it.copy(
                            starting = false,
                            status = Status.PENDING,
                            method = r.data.method,
                            number = r.data.payload.number,
                        )
                    }
                    startPolling()
                }
                is ApiResult.Failure -> _state.update { it.copy(starting = false, error = r.error.userMessage) }
            }
        }
    }

    private fun startPolling() {
        // Cancels any earlier loop so only one poll runs at a time. With no session id, no polling
        // starts.
        pollJob?.cancel()
        val sid = sessionId ?: return
        pollJob = viewModelScope.launch {
            // 150 cycles de 2 s (≈ 5 min) avant de considérer la demande expirée.
            repeat(150) {
                // Status is checked before each wait, so a REJECTED, EXPIRED or APPROVED state
                // ends the loop within one cycle.
                if (_state.value.status != Status.PENDING) return@launch
                delay(2_000L)
                when (val r = auth.pollPairing(sid)) {
                    is ApiResult.Success -> when (r.data.status) {
                        // A failed exchange stays pending and is tried again on the next cycle.
                        "APPROVED" -> { exchange(sid); if (_state.value.status == Status.APPROVED) return@launch }
                        "REJECTED" -> { _state.update { it.copy(status = Status.REJECTED) }; return@launch }
                        "EXPIRED" -> { _state.update { it.copy(status = Status.EXPIRED) }; return@launch }
                        else -> Unit // PENDING — encore patienter
                    }
                    is ApiResult.Failure -> Unit // tolérance réseau — réessayer au prochain cycle
                }
            }
            // After 150 cycles the delays alone add up to 300 s, plus request time. If the session
            // is still PENDING, it is marked expired locally without asking the server.
            if (_state.value.status == Status.PENDING) {
                _state.update { it.copy(status = Status.EXPIRED) }
            }
        }
    }

    /**
     * On success, authenticated becomes true and status APPROVED, which ends the poll loop.
     */
    private suspend fun exchange(sid: String) {
        when (val r = auth.exchangePairing(sid)) {
            is ApiResult.Success -> _state.update {
                it.copy(status = Status.APPROVED, authenticated = true)
            }
            is ApiResult.Failure -> _state.update {
                it.copy(status = Status.PENDING, error = r.error.userMessage)
            }
        }
    }

    /**
     * Cancelling the poll first stops a running cycle from writing into the fresh default state.
     */
    fun reset() {
        pollJob?.cancel()
        sessionId = null
        _state.value = UiState()
    }
}
