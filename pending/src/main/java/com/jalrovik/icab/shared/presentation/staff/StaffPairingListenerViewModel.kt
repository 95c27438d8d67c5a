/*
 * Keeps an incoming pairing request visible while the operator session is authenticated, by asking
 * the server for it every three seconds and publishing the answer in a state flow. Session state
 * changes drive the loop: an authenticated state starts it, and any other state cancels it and
 * clears the pending card and the error. Approve and reject actions share one helper that sets
 * busy, clears the card on success and stores a message on failure.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.PendingPairing
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionState
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Écoute des « demandes de pairage entrantes » sur le compte opérateur :
 * tant que la session est authentifiée, le serveur est interrogé
 * périodiquement et la demande en attente est exposée ; le polling est
 * arrêté dès que la session ne l'est plus.
 *
 * Affiche la carte de pairage et route vers l'approbation/refus.
 */
class StaffPairingListenerViewModel(
    private val auth: StaffAuthRepository,
    private val session: StaffSessionManager,
) : ViewModel() {

    private val _pending = MutableStateFlow<PendingPairing?>(null)
    val pending: StateFlow<PendingPairing?> = _pending.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var pollJob: Job? = null

    init {
        // Polling pendant l'authentification, arrêté sinon.
        viewModelScope.launch {
            session.state.collectLatest { st ->
                if (st is StaffSessionState.Authenticated) startPolling() else stopPolling()
            }
        }
    }

    private fun startPolling() {
        // Repeated authenticated emissions keep the running loop instead of starting a second one.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (true) {
                // A thrown exception is swallowed so the loop keeps going, and a Failure leaves
                // the last pending value in place.
                runCatching {
                    when (val result = auth.getPendingPairing()) {
                        is ApiResult.Success -> _pending.value = result.data.pending
                        is ApiResult.Failure -> Unit
                    }
                }
                // Cancelling pollJob stops the loop at this suspension.
                delay(3_000)
            }
        }
    }

    private fun stopPolling() {
        // Clearing pending and error here hides any card left over from the previous session.
        pollJob?.cancel(); pollJob = null
        _pending.value = null
        _error.value = null
    }

    /** Masque la carte et efface l'erreur courante. */
    fun dismiss() { _pending.value = null; _error.value = null }

    fun approveNumber(sessionId: String, number: Int) = runAction {
        auth.approvePairing(sessionId, number)
    }

    /**
     * Same repository call as approveNumber, only without the number.
     */
    fun approvePush(sessionId: String) = runAction {
        auth.approvePairing(sessionId)
    }

    fun reject(sessionId: String) = runAction {
        auth.rejectPairing(sessionId)
    }

    private fun runAction(block: suspend () -> ApiResult<*>) {
        viewModelScope.launch {
            _busy.value = true; _error.value = null
            // getOrNull turns any exception into null, which takes the else branch and its generic
            // connection message.
            val result = runCatching { block() }.getOrNull()
            when (result) {
                is ApiResult.Success -> _pending.value = null
                is ApiResult.Failure -> _error.value = result.error.userMessage
                else -> _error.value = "Action impossible. Vérifiez votre connexion et réessayez."
            }
            // Reached on every path, because exceptions were already turned into null above.
            _busy.value = false
        }
    }
}
