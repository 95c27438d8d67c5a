/*
 * Drives the chauffeur course detail screen through one StateFlow, which load and each action
 * method rewrite with copy. load stores the id and fetches the course. The four action methods
 * send a repository call for that stored id and, on success, refetch the course so the screen
 * shows the result. Actions do nothing until load has set an id.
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

class ChauffeurCourseDetailViewModel(
    private val repo: ChauffeurRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(ChauffeurCourseDetailUiState())
    val state: StateFlow<ChauffeurCourseDetailUiState> = _state.asStateFlow()

    /**
     * Set by load and read by fetch and runAction, which both return silently while it is null.
     */
    private var courseId: String? = null

    fun load(id: String) {
        courseId = id
        // Clears any earlier error before the launch, so the screen shows loading rather than a
        // stale error.
        _state.update { it.copy(error = null, isLoading = true) }
        viewModelScope.launch { fetch() }
    }

    private suspend fun fetch() {
        val id = courseId ?: return
        when (val r = repo.course(id)) {
            is ApiResult.Success -> _state.update { it.copy(isLoading = false, course = r.data) }
            is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
        }
    }

    private fun runAction(block: suspend (String) -> ApiResult<*>) {
        val id = courseId ?: return
        _state.update { it.copy(actionInProgress = true, error = null) }
        viewModelScope.launch {
            val result = block(id)
            when (result) {
                is ApiResult.Success -> {
                    // The refetch never sets isLoading, so the old course stays shown until the
                    // new one arrives.
                    _state.update { it.copy(actionInProgress = false) }
                    fetch() // rafraîchir le détail pour refléter le nouveau statut
                }
                is ApiResult.Failure -> _state.update { it.copy(actionInProgress = false, error = result.error) }
            }
        }
    }

    fun arrived() = runAction { id -> repo.waiting(id) }
    fun start() = runAction { id -> repo.start(id) }
    fun complete() = runAction { id -> repo.complete(id) }
    fun setModePaiement(mode: String) = runAction { id -> repo.setModePaiement(id, mode) }

    fun dismissError() = _state.update { it.copy(error = null) }
}
