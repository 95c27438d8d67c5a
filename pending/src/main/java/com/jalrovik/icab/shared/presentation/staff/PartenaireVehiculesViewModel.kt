/*
 * Holds the partner vehicle list and one selected vehicle in a single state flow for the screen to
 * observe. Each call first sets the loading and error fields at once, then a coroutine in
 * viewModelScope asks the repository and writes back either the data or the error.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.StaffVehicule
import com.jalrovik.icab.shared.domain.repository.PartenaireRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PartenaireVehiculesViewModel(private val repo: PartenaireRepository) : ViewModel() {
    private val _state = MutableStateFlow(PartenaireVehiculesUiState())
    val state: StateFlow<PartenaireVehiculesUiState> = _state.asStateFlow()

    fun load() {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = repo.vehicules()) {
                is ApiResult.Success -> _state.update {
                    it.copy(vehicules = r.data, isLoading = false)
                }
                is ApiResult.Failure -> _state.update { it.copy(error = r.error, isLoading = false) }
            }
        }
    }

    fun loadDetail(id: String) {
        // Display optimistic from cache
        val cached: StaffVehicule? = _state.value.vehicules.find { it.id == id }
        // isLoading is set only when the vehicle is missing from the list filled by load(), so
        // calling load() first lets the detail show at once while a fresh copy is fetched; on
        // failure the cached vehicle stays in selected beside the error.
        _state.update { it.copy(selected = cached, isLoading = cached == null, error = null) }
        viewModelScope.launch {
            when (val r = repo.vehicule(id)) {
                is ApiResult.Success -> _state.update { it.copy(selected = r.data, isLoading = false) }
                is ApiResult.Failure -> _state.update { it.copy(error = r.error, isLoading = false) }
            }
        }
    }

    fun clearSelection() {
        _state.update { it.copy(selected = null) }
    }
}
