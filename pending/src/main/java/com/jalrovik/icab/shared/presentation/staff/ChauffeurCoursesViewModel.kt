/*
 * Drives the chauffeur course screen through one StateFlow that load and the course actions
 * update. load fetches the first page of courses. Each action clears the error, marks
 * actionInProgress, calls the repository and refetches the list only on success. Errors stay shown
 * until dismissError, a new load or another action.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ChauffeurCoursesViewModel(
    private val repo: ChauffeurRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(ChauffeurCoursesUiState())
    val state: StateFlow<ChauffeurCoursesUiState> = _state.asStateFlow()

    fun load() {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch { fetch() }
    }

    private suspend fun fetch() {
        // Only page 1 with limit 50 is requested, so the list shows at most 50 courses; a failure
        // keeps the previous list.
        when (val r = repo.courses(page = 1, limit = 50)) {
            is ApiResult.Success ->
                _state.update { it.copy(courses = r.data.data, isLoading = false) }
            is ApiResult.Failure ->
                _state.update { it.copy(isLoading = false, error = r.error) }
        }
    }

    // Runs a course action, then reloads the list when it succeeds.
    private fun runAction(block: suspend () -> ApiResult<*>) {
        _state.update { it.copy(error = null, actionInProgress = true) }
        viewModelScope.launch {
            when (val r = block()) {
                is ApiResult.Success -> {
                    _state.update { it.copy(actionInProgress = false) }
                    // fetch does not set isLoading, so the list refreshes after an action without
                    // the loading flag showing.
                    fetch()
                }
                is ApiResult.Failure ->
                    _state.update { it.copy(error = r.error, actionInProgress = false) }
            }
        }
    }

    /**
     * arrived calls repo.waiting, not a method named after arrived.
     */
    fun arrived(id: String) = runAction { repo.waiting(id) }
    fun start(id: String) = runAction { repo.start(id) }
    fun complete(id: String) = runAction { repo.complete(id) }
    fun setModePaiement(id: String, mode: String) =
        runAction { repo.setModePaiement(id, mode) }

    fun dismissError() = _state.update { it.copy(error = null) }
}
