/*
 * Runs update checks through the repository and publishes the outcome as a StateFlow of
 * OtaUiState. A call to check must pass two guards, a running check and too short a time since the
 * last successful check, before it marks the state as checking and launches the repository call in
 * the view model's scope. A success goes through applyDecision, which sets the release, the
 * mandatory flag and the check time. A failure only clears the checking flag and stores the error,
 * unless isBenignOtaError holds for it, in which case the error is left null.
 */
package com.jalrovik.icab.shared.presentation.ota

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import com.jalrovik.icab.shared.domain.repository.UpdateDecision
import com.jalrovik.icab.shared.domain.repository.isBenignOtaError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Vérifie la disponibilité d'une mise à jour.
 * La garde [minIntervalMs] (5 min) empêche les vérifications trop rapprochées.
 */
class OtaViewModel(private val repo: OtaRepository) : ViewModel() {

    private val _state = MutableStateFlow(OtaUiState())
    val state: StateFlow<OtaUiState> = _state.asStateFlow()

    /**
     * The caller supplies nowMs, and a successful check stores it as lastCheckAtMs, so the gap is
     * measured on the caller's clock.
     */
    fun check(nowMs: Long, minIntervalMs: Long = 5 * 60_000L) {
        if (_state.value.isChecking) {
            println("[OTA] check skip — already in progress")
            return
        }
        val last = _state.value.lastCheckAtMs
        // Zero means no check has succeeded yet, so the first call is never held back. Example:
        // last is 1,000,000 and now is 1,200,000, which gives 200,000 ms, under the 300,000
        // default, so the call returns early.
        if (last > 0L) {
            val elapsed = nowMs - last
            if (elapsed < minIntervalMs) {
                println("[OTA] check skip — debounce active (last=${elapsed}ms ago, min=${minIntervalMs}ms)")
                return
            }
        }
        println("[OTA] check started")
        // isChecking is set before the launch, so a repeat call stops at the first guard until the
        // result arrives.
        _state.update { it.copy(isChecking = true, error = null) }
        viewModelScope.launch {
            when (val result = repo.checkForUpdate()) {
                is ApiResult.Success -> {
                    println("[OTA] check success — decision=${result.data::class.simpleName}")
                    applyDecision(result.data, nowMs)
                }
                is ApiResult.Failure -> {
                    // A failure leaves lastCheckAtMs unchanged, so the interval guard does not
                    // delay the next attempt.
                    val err = result.error
                    println("[OTA] check failure — error=${err::class.simpleName} message=${err.userMessage}")
                    val shouldHide = err.isBenignOtaError()
                    _state.update {
                        it.copy(
                            isChecking = false,
                            error = if (shouldHide) null else err,
                        )
                    }
                }
            }
        }
    }

    fun dismissForSession() {
        _state.update { it.copy(dismissedForSession = true) }
    }

    private fun applyDecision(decision: UpdateDecision, nowMs: Long) {
        when (decision) {
            UpdateDecision.UpToDate -> _state.update {
                it.copy(isChecking = false, available = null, mandatory = false, lastCheckAtMs = nowMs)
            }
            is UpdateDecision.Available -> _state.update {
                it.copy(isChecking = false, available = decision.release, mandatory = false, lastCheckAtMs = nowMs)
            }
            is UpdateDecision.Mandatory -> _state.update {
                // Only a mandatory release resets dismissedForSession, so an earlier dismissal
                // cannot hide it.
                it.copy(isChecking = false, available = decision.release, mandatory = true, lastCheckAtMs = nowMs, dismissedForSession = false)
            }
        }
    }
}
