package com.jalrovik.icab.shared.presentation.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Tracks the client's active (or in-progress) ride at the top of the Home screen.
 * Polls the backend every 10s while a ride is active.
 */
public class HomeTrackingViewModel(
    private val repo: CourseRepository,
    private val realtime: ClientRealtime,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeTrackingUiState())
    public val state: StateFlow<HomeTrackingUiState> = _state.asStateFlow()
    private var pollJob: Job? = null
    private var realtimeJob: Job? = null

    /**
     * Reports the client's own current coordinates. Only does anything while the client
     * has an active course. Fired-and-forgotten; see [CourseRepository.reportPosition].
     */
    public fun reportPosition(latitude: Double, longitude: Double) {
        if (_state.value.activeCourse == null) return
        viewModelScope.launch { repo.reportPosition(latitude, longitude) }
    }

    /**
     * Loads the client's most recent active ride and keeps it fresh via two independent
     * mechanisms running in parallel:
     * 1. A 10-second polling loop.
     * 2. A listener on [realtime]'s events that force-refreshes the ride status
     * whenever a message arrives, instead of waiting out the poll interval.
     *
     * Idempotent: a second call while already running on either mechanism is a no-op.
     */
    public fun start() {
        // Runs before the polling guard, so the realtime listener is attached even when polling is
        // already running.
        observeRealtime()
        // pollJob stays null when no active ride was found, so a later call reloads.
        if (pollJob?.isActive == true) return
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // Only the first 10 courses are searched for an active ride.
            val result = repo.listCourses(1, LIST_PAGE_SIZE)
            when (result) {
                is ApiResult.Success -> {
                    val active = result.data.data.firstOrNull { isActiveStatus(it.status) }
                    _state.update { it.copy(isLoading = false, activeCourse = active) }
                    if (active != null) startPolling(active.id)
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = result.error) }
            }
        }
    }

    private fun observeRealtime() {
        if (realtimeJob?.isActive == true) return
        realtimeJob = viewModelScope.launch { realtime.events.collect { forceRefresh() } }
    }

    private fun forceRefresh() {
        viewModelScope.launch {
            when (val result = repo.listCourses(1, LIST_PAGE_SIZE)) {
                is ApiResult.Success -> {
                    val active = result.data.data.firstOrNull { isActiveStatus(it.status) }
                    _state.update { it.copy(activeCourse = active) }
                    // Skips restarting a running loop, which would otherwise reset its 10s timer.
                    if (active != null && pollJob?.isActive != true) {
                        startPolling(active.id)
                    } else if (active == null) {
                        // Polling stops but the realtime listener keeps running, so a later event
                        // can start polling again.
                        stop()
                    }
                }
                is ApiResult.Failure -> { /* keep current active course */ }
            }
        }
    }

    public fun stop() {
        pollJob?.cancel()
        pollJob = null
        // realtimeJob is left running.
    }

    private fun startPolling(initialId: String) {
        // Cancels any previous loop so that only one loop updates the state.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            var currentId = initialId
            while (true) {
                if (!isActive) return@launch
                // The wait comes before the first fetch because the caller has just loaded this
                // course; the first poll runs 10s after start.
                delay(POLL_INTERVAL_MS)
                when (val result = repo.getCourse(currentId)) {
                    is ApiResult.Success -> {
                        if (isActiveStatus(result.data.status)) {
                            _state.update { it.copy(activeCourse = result.data) }
                        } else {
                            // When the tracked ride ends, polling moves to the next active ride in
                            // the list. If there is none, or the list call fails, the loop ends
                            // and the course is cleared below.
                            val next = findNextActive() ?: break
                            currentId = next.id
                            _state.update { it.copy(activeCourse = next) }
                        }
                    }
                    is ApiResult.Failure -> { /* keep last known state */ }
                }
            }
            // Reached only through the break above.
            _state.update { it.copy(activeCourse = null) }
        }
    }

    private suspend fun findNextActive(): Course? {
        val result = repo.listCourses(1, LIST_PAGE_SIZE)
        return when (result) {
            is ApiResult.Success -> result.data.data.firstOrNull { isActiveStatus(it.status) }
            is ApiResult.Failure -> null
        }
    }

    override fun onCleared() { stop(); realtimeJob?.cancel(); realtimeJob = null; super.onCleared() }

    private fun isActiveStatus(status: String): Boolean {
        // Case and underscores are ignored, so "started", "Started" and "STARTED" all count as
        // active.
        val s = status.uppercase().filter { it != '_' }
        return s == "STARTED" || s == "WAITING" || s == "CONFIRMED"
    }

    private companion object {
        /**
         * 10_000 ms gives one poll every 10 seconds.
         */
        const val POLL_INTERVAL_MS = 10_000L

        const val LIST_PAGE_SIZE = 10
    }
}
