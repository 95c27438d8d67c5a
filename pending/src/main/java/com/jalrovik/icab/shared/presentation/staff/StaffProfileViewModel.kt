/*
 * Backs the staff profile screen: seeds state with the session's current user, records password
 * field edits, validates them locally, then calls the auth repository in viewModelScope and folds
 * the result back into one StateFlow. Error and passwordChanged persist until the screen calls
 * dismissError or consumePasswordChanged.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StaffProfileViewModel(
    private val auth: StaffAuthRepository,
    private val session: StaffSessionManager,
) : ViewModel() {

    /**
     * The user is read once at construction, so later session changes are not reflected here.
     */
    private val _state = MutableStateFlow(StaffProfileUiState(user = session.currentUser()))
    val state: StateFlow<StaffProfileUiState> = _state.asStateFlow()

    fun onCurrentPasswordChange(v: String) = _state.update { it.copy(currentPassword = v) }
    fun onNewPasswordChange(v: String) = _state.update { it.copy(newPassword = v) }
    fun onConfirmPasswordChange(v: String) = _state.update { it.copy(confirmPassword = v) }

    fun changePassword() {
        // Snapshot taken before validation; the launched call sends these values even if fields
        // are edited while it runs.
        val s = state.value
        if (s.currentPassword.isBlank() || s.newPassword.isBlank()) {
            _state.update { it.copy(error = AppError.InvalidEntries("Tous les champs sont obligatoires.")) }
            return
        }
        // Runs after the blank check, so a blank new password gets the required-fields message;
        // e.g. "abcde" (5 characters) fails here and "abcdef" passes.
        if (s.newPassword.length < 6) {
            _state.update { it.copy(error = AppError.InvalidEntries("Le nouveau mot de passe doit faire au moins 6 caractères.")) }
            return
        }
        // The first check ignores confirmPassword, so a blank confirmation lands here as a
        // mismatch.
        if (s.newPassword != s.confirmPassword) {
            _state.update { it.copy(error = AppError.InvalidEntries("Les mots de passe ne correspondent pas.")) }
            return
        }
        // Clears any earlier error and success flag before the request, so stale messages don't
        // show while loading.
        _state.update { it.copy(isLoading = true, error = null, passwordChanged = false) }
        viewModelScope.launch {
            when (val r = auth.changePassword(s.currentPassword, s.newPassword)) {
                is ApiResult.Success -> _state.update {
                    // Success wipes all three fields so no password text stays in state.
                    it.copy(
                        currentPassword = "", newPassword = "", confirmPassword = "",
                        isLoading = false, passwordChanged = true,
                    )
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    fun logout() {
        // Lance la déconnexion sans bloquer l'appelant.
        viewModelScope.launch { auth.logout() }
    }

    fun dismissError() = _state.update { it.copy(error = null) }
    fun consumePasswordChanged() = _state.update { it.copy(passwordChanged = false) }
}
