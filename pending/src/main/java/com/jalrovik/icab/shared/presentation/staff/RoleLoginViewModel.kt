/*
 * Keeps the staff login form in a state flow: the two change handlers store typed text, submit
 * checks it and calls the auth repository in a coroutine, and dismissError clears any shown error.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RoleLoginViewModel(private val auth: StaffAuthRepository) : ViewModel() {
    private val _state = MutableStateFlow(RoleLoginUiState())
    val state: StateFlow<RoleLoginUiState> = _state.asStateFlow()

    fun onUsernameChange(value: String) { _state.update { it.copy(username = value) } }
    fun onPasswordChange(value: String) { _state.update { it.copy(password = value) } }

    fun submit() {
        // Only the username is trimmed and the password is sent as typed, but a password of only
        // spaces still fails the blank check below, so "  " gives an InvalidEntries error without
        // any request.
        val u = state.value.username.trim()
        val p = state.value.password
        if (u.isBlank() || p.isBlank()) {
            _state.update { it.copy(error = AppError.InvalidEntries("Identifiant et mot de passe obligatoires.")) }
            return
        }
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = auth.login(u, p)) {
                is ApiResult.Success -> _state.update { it.copy(authenticated = true, isLoading = false) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    /**
     * Clears only the error, leaving the typed fields as they are.
     */
    fun dismissError() { _state.update { it.copy(error = null) } }
}
