/*
 * Runs a staff login in which a pairing session is requested for the entered identifier and then
 * polled until it resolves. start checks the identifier and asks the repository for a session. On
 * success it stores the session id and hands over to startPolling, which asks for the session's
 * status every two seconds. An approval triggers exchange, which sets the authenticated flag. All
 * outcomes are published through a single StateFlow, and reset cancels polling and returns that
 * state to its defaults.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.PairingMethod
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Appairage initié par le staff : le staff entre son identifiant, une session
 * d'appairage est démarrée (méthode et numéro affichés), puis interrogée
 * jusqu'à approbation, rejet ou expiration. En cas d'approbation, la session
 * est échangée et l'état passe à authentifié.
 *
 * Machine d'état pure : chaque app affiche selon [state].
 */
class StaffPairingInitiatorViewModel(
    private val auth: StaffAuthRepository,
) : ViewModel() {

    /**
     * IDLE lasts until a session opens and PENDING lasts while polling runs; each of the other
     * three ends the poll loop.
     */
    enum class Status { IDLE, PENDING, APPROVED, REJECTED, EXPIRED }

    data class UiState(
        val identifiant: String = "",
        val starting: Boolean = false,
        val status: Status = Status.IDLE,
        val method: PairingMethod? = null,
        val number: Int? = null,
        val error: String? = null,
        val authenticated: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Set by a successful start, read once by startPolling and cleared by reset.
     */
    private var sessionId: String? = null
    private var pollJob: Job? = null

    fun onIdentifiantChange(value: String) {
        _state.update { it.copy(identifiant = value, error = null) }
    }

    fun start() {
        // The trim applies only to the check and the request, so an identifier of spaces counts as
        // empty while the stored text keeps its spaces.
        val id = _state.value.identifiant.trim()
        if (id.isEmpty()) {
            _state.update { it.copy(error = "Identifiant requis.") }
            return
        }
        // This blocks a second call only while the start request is in flight. Once a session is
        // pending, starting is false again, so a new call opens another session whose polling
        // replaces the old loop.
        if (_state.value.starting) return
        _state.update { it.copy(starting = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.startPairing(id)) {
                is ApiResult.Success -> {
                    sessionId = result.data.sessionId
                    _state.update {
                        it.copy(
                            starting = false,
                            status = Status.PENDING,
                            method = result.data.method,
                            number = result.data.payload.number,
                        )
                    }
                    startPolling()
                }
                is ApiResult.Failure ->
                    _state.update { it.copy(starting = false, error = result.error.userMessage) }
            }
        }
    }

    private fun startPolling() {
        pollJob?.cancel()
        val sid = sessionId ?: return
        pollJob = viewModelScope.launch {
            repeat(150) { // ~ 5 min à 2 s d'intervalle.
                // Any status other than PENDING ends the loop before the next wait.
                if (_state.value.status != Status.PENDING) return@launch
                delay(2000)
                // Server statuses other than the three matched, and failed requests, fall through,
                // and the loop waits again.
                when (val result = auth.pollPairing(sid)) {
                    is ApiResult.Success -> when (result.data.status) {
                        "APPROVED" -> {
                            exchange(sid)
                            // A failed exchange stays pending and is tried again on the next round.
                            if (_state.value.status == Status.APPROVED) return@launch
                        }
                        "REJECTED" -> {
                            _state.update { it.copy(status = Status.REJECTED) }
                            return@launch
                        }
                        "EXPIRED" -> {
                            _state.update { it.copy(status = Status.EXPIRED) }
                            return@launch
                        }
                    }
                    is ApiResult.Failure -> Unit // échec : on continue
                }
            }
            // Reached only after all 150 rounds pass with no end state; a session still pending is
            // then marked expired locally, without asking the server.
            if (_state.value.status == Status.PENDING) {
                _state.update { it.copy(status = Status.EXPIRED) }
            }
        }
    }

    /**
     * A failure puts the status back to PENDING and shows the error, which keeps the loop's check
     * at the top of each round passing.
     */
    private suspend fun exchange(sid: String) {
        when (val result = auth.exchangePairing(sid)) {
            is ApiResult.Success -> _state.update {
                it.copy(status = Status.APPROVED, authenticated = true)
            }
            is ApiResult.Failure ->
                _state.update { it.copy(status = Status.PENDING, error = result.error.userMessage) }
        }
    }

    fun reset() {
        // Cancelling first stops the poll loop before the state returns to its defaults.
        pollJob?.cancel()
        sessionId = null
        _state.value = UiState()
    }
}
