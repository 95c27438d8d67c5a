/*
 * Loads a paged course list from CourseRepository into a StateFlow and keeps its first page fresh
 * on realtime events. loadFirstPage should run first, since it starts the realtime collector,
 * resets the list and fetches page 1 for the given filter. loadNextPage appends the following
 * page, using the page and filter last stored in state. Realtime events replace the list with page
 * 1 without touching isLoading or error.
 */
package com.jalrovik.icab.shared.presentation.courses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.domain.repository.CourseRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CoursesListViewModel(
    private val repo: CourseRepository,
    private val realtime: ClientRealtime,
) : ViewModel() {

    private val _state = MutableStateFlow(CoursesListUiState())
    val state: StateFlow<CoursesListUiState> = _state.asStateFlow()

    private var realtimeJob: Job? = null
    /**
     * Holds the most recent load, so loadFirstPage can cancel it before starting a new one;
     * loadNextPage also stores its job here.
     */
    private var loadJob: Job? = null

    /**
     * Start collecting [ClientRealtime.events], and re-fetch the first page
     * on every received event. Re-fetch is
     * **silent** -- it doesn't touch `isLoading` so the UI doesn't flicker.
     *
     * Idempotent: a second call with the job still active is a no-op.
     */
    private fun observeRealtime() {
        if (realtimeJob?.isActive == true) return
        realtimeJob = viewModelScope.launch {
            realtime.events.collect {
                refreshFirstPageSilently()
            }
        }
    }

    /**
     * Uses the filter held in state when the event arrives; on success the list shrinks back to
     * page 1, dropping pages appended by loadNextPage, and page and totalPages come from the
     * response.
     */
    private fun refreshFirstPageSilently() {
        viewModelScope.launch {
            when (val result = repo.listCourses(
                page = 1,
                status = _state.value.statusFilter,
            )) {
                is ApiResult.Success -> _state.update {
                    it.copy(
                        courses = result.data.data,
                        page = result.data.pagination.page,
                        totalPages = result.data.pagination.totalPages,
                    )
                }
                is ApiResult.Failure -> {
                    // Silent -- don't surface realtime-driven failures to the
                    // UI. The user will still see whatever was last loaded.
                }
            }
        }
    }

    fun loadFirstPage(statusFilter: String? = null) {
        observeRealtime()
        // A load still in flight, for a previous filter or page, is dropped.
        loadJob?.cancel()
        // Clears the list before the request, so results from another filter never show alongside
        // the new one.
        _state.update {
            it.copy(
                courses = emptyList(),
                page = 1,
                totalPages = 1,
                statusFilter = statusFilter,
                isLoading = true,
                error = null,
            )
        }
        loadJob = viewModelScope.launch {
            when (val result = repo.listCourses(
                page = 1,
                status = statusFilter,
            )) {
                is ApiResult.Success -> _state.update {
                    it.copy(
                        courses = result.data.data,
                        page = result.data.pagination.page,
                        totalPages = result.data.pagination.totalPages,
                        isLoading = false,
                    )
                }
                is ApiResult.Failure -> _state.update {
                    // The list stays empty from the reset above, and the error is kept for the UI.
                    it.copy(isLoading = false, error = result.error)
                }
            }
        }
    }

    fun loadNextPage() {
        val current = state.value
        // Returns without loading while any load is running or the last page is reached; e.g. page
        // 3 of 3 makes hasMore false.
        if (current.isLoading || !current.hasMore) return
        _state.update { it.copy(isLoading = true) }
        // The request uses the snapshot taken in current, so it asks for the page and filter as
        // they were when this was called.
        loadJob = viewModelScope.launch {
            when (val result = repo.listCourses(
                page = current.page + 1,
                status = current.statusFilter,
            )) {
                is ApiResult.Success -> _state.update {
                    // Appends to the list held in state when the response arrives, not to the
                    // snapshot, so rows set meanwhile by a refresh are kept.
                    it.copy(
                        courses = it.courses + result.data.data,
                        page = result.data.pagination.page,
                        totalPages = result.data.pagination.totalPages,
                        isLoading = false,
                    )
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(isLoading = false, error = result.error)
                }
            }
        }
    }
}
