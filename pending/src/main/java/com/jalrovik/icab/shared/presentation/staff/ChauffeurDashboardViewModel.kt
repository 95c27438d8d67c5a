/*
 * Loads the chauffeur dashboard through the repository and exposes each stage as an immutable
 * state on a read-only StateFlow. Calling load first flags loading and clears any old error, then
 * a viewModelScope coroutine writes the data or the error.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChauffeurDashboardViewModel(
    private val repo: ChauffeurRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ChauffeurDashboardUiState())
    val state: StateFlow<ChauffeurDashboardUiState> = _state.asStateFlow()

    fun load() {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // A failure leaves the previous dashboard untouched, so older data can show beside the
            // new error.
            when (val r = repo.dashboard()) {
                is ApiResult.Success -> _state.update { it.copy(isLoading = false, dashboard = r.data) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }
}
