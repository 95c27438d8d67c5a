/*
 * Fetches the partner dashboard from its repository and publishes every stage as a fresh immutable
 * state through a read-only StateFlow. load sets loading and wipes the prior error at once, before
 * a viewModelScope coroutine stores the result.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.PartenaireRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PartenaireDashboardViewModel(
    private val repo: PartenaireRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(PartenaireDashboardUiState())
    val state: StateFlow<PartenaireDashboardUiState> = _state.asStateFlow()

    fun load() {
        // This runs synchronously, so observers see loading before the request starts.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = repo.dashboard()) {
                is ApiResult.Success -> _state.update { it.copy(isLoading = false, dashboard = r.data) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }
}
