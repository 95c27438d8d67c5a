/*
 * Drives the login form: text callbacks copy input into one StateFlow, submit validates locally
 * before calling the repository in viewModelScope, and the result is written back as either
 * authenticated or an error that the UI clears with dismissError.
 */
package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.PhoneUtils
import com.jalrovik.icab.shared.domain.repository.AuthRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(private val auth: AuthRepository) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun onTelephoneChange(value: String) = _state.update { it.copy(telephoneRaw = value) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value) }

    fun submit() {
        // toCompact returns null for input it cannot parse, which is reported as an invalid number
        // before any network call.
        val phone = PhoneUtils.toCompact(state.value.telephoneRaw)
        val password = state.value.password

        if (phone == null) {
            _state.update { it.copy(error = AppError.InvalidEntries("Numéro de téléphone invalide.")) }
            return
        }
        // Local checks stop at the first failure, so only one message shows and isLoading stays
        // unchanged.
        if (password.length < 6) {
            _state.update { it.copy(error = AppError.InvalidEntries("Le mot de passe doit faire au moins 6 caractères.")) }
            return
        }

        // Clearing the old error here keeps a stale validation message from lingering during the
        // request.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.login(phone, password)) {
                is ApiResult.Success -> _state.update { it.copy(isLoading = false, authenticated = true) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = result.error) }
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }
}
