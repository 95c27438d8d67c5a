/*
 * Runs a two-step password reset. The user enters a phone number and requests an SMS code, then
 * submits that code with a new password. Every UI event updates one MutableStateFlow, and screens
 * observe it through the read-only state. requestOtp has to succeed first because it stores the
 * compact phone number that confirmReset sends later. Each request sets isLoading, and its
 * coroutine clears the flag and sets either the success fields or the repository's error.
 */
package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.OTP_CODE_LENGTH
import com.jalrovik.icab.shared.core.PhoneUtils
import com.jalrovik.icab.shared.domain.repository.AuthRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PasswordResetViewModel(
    private val auth: AuthRepository,
) : ViewModel() {
    /**
     * Changes are made only through update with copy, so each event replaces one immutable
     * snapshot.
     */
    private val _state = MutableStateFlow(PasswordResetUiState())
    val state: StateFlow<PasswordResetUiState> = _state.asStateFlow()

    fun onTelephoneChange(value: String) = _state.update { it.copy(telephone = value) }
    /**
     * Non-digits are dropped and the result is cut to OTP_CODE_LENGTH. If that length were 6,
     * "12-34 567x" would become "123456". Shorter input is kept as typed, so confirmReset still
     * checks the exact length.
     */
    fun onOtpChange(value: String) = _state.update { it.copy(otpCode = value.filter(Char::isDigit).take(OTP_CODE_LENGTH)) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value) }
    fun onConfirmPasswordChange(value: String) = _state.update { it.copy(confirmPassword = value) }

    fun requestOtp() {
        // A null result means the number was rejected, and no network call is made.
        val compact = PhoneUtils.toCompact(state.value.telephone)
        if (compact == null) {
            _state.update { it.copy(error = AppError.InvalidEntries("Numéro de téléphone invalide.")) }
            return
        }
        // Clears any earlier error so it is not still shown while the request runs.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.requestPasswordReset(compact)) {
                is ApiResult.Success -> _state.update {
                    // Replaces the typed number with its compact form, so confirmReset sends the
                    // same form used to request the code.
                    it.copy(
                        isLoading = false,
                        otpSent = true,
                        step = PasswordResetStep.OtpAndPassword,
                        telephone = compact,
                        successMessage = "Code SMS envoyé avec succès !",
                    )
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(isLoading = false, error = result.error)
                }
            }
        }
    }

    fun confirmReset() {
        // This snapshot is read once, and the coroutine sends these values even if the fields
        // change while it runs.
        val current = state.value
        // Checks run in order: code length, password length, then match. Only the first failure is
        // reported, so a valid code with password "abc12" shows the length message even if the
        // confirmation differs.
        if (current.otpCode.length != OTP_CODE_LENGTH) {
            _state.update { it.copy(error = AppError.InvalidEntries("Code OTP à 6 chiffres requis.")) }
            return
        }
        if (current.password.length < 6) {
            _state.update { it.copy(error = AppError.InvalidEntries("Le mot de passe doit faire au moins 6 caractères.")) }
            return
        }
        if (current.password != current.confirmPassword) {
            _state.update { it.copy(error = AppError.InvalidEntries("Les mots de passe ne correspondent pas.")) }
            return
        }

        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (
                val result = auth.resetPassword(
                    current.telephone,
                    current.otpCode,
                    current.password,
                )
            ) {
                is ApiResult.Success -> _state.update {
                    // The step is left as it is, and the screen is expected to react to resetDone.
                    it.copy(
                        isLoading = false,
                        resetDone = true,
                        successMessage = "Mot de passe modifié avec succès !",
                    )
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(isLoading = false, error = result.error)
                }
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    /**
     * Both requests set successMessage, so it stays until the screen clears it.
     */
    fun dismissSuccess() = _state.update { it.copy(successMessage = null) }
}
