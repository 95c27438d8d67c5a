/*
 * Holds one course's detail as a StateFlow for the UI. load fetches the course and, when its
 * status counts as active, starts a seven-second poller and a server-sent event listener that both
 * refetch into the same state. A fetch that finds an inactive status stops these refreshers.
 * currentId is shared by every coroutine, and each loop checks it so that work for a previously
 * loaded course stops. cancel calls the repository and then reloads.
 */
package com.jalrovik.icab.shared.presentation.courses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads a course and, while its status is active, keeps it fresh through
 * polling and a server-sent event stream; both stop once the status is no
 * longer active. Also allows cancelling the course.
 */
class CourseDetailViewModel(
    private val repo: CourseRepository,
    private val sse: SseClient,
) : ViewModel() {

    private val _state = MutableStateFlow(CourseDetailUiState())
    val state: StateFlow<CourseDetailUiState> = _state.asStateFlow()

    /**
     * This is the course the loops belong to. load sets it before fetching, and polling and
     * streaming read it to notice a switch to another course.
     */
    private var currentId: String? = null
    private var pollJob: Job? = null
    private var sseJob: Job? = null

    fun load(id: String) {
        // Another course ends the previous one's poller and stream at once, so the new course gets
        // its own.
        if (currentId != id) { stopPolling(); stopSse() }
        currentId = id
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = repo.getCourse(id)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(isLoading = false, course = r.data) }
                    // A reload of an active course does nothing here for running refreshers,
                    // because each start function returns while its job is active.
                    if (isActiveStatus(r.data.status)) {
                        startPolling(); startSse()
                    } else {
                        stopPolling(); stopSse()
                    }
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    fun refresh() {
        currentId?.let { load(it) }
    }

    fun cancel(raison: String? = null) {
        val id = currentId ?: return
        _state.update { it.copy(cancelling = true, error = null) }
        viewModelScope.launch {
            when (val r = repo.cancelCourse(id, raison)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(cancelling = false) }
                    // Reloading lets the new status decide whether the refreshers stop, because
                    // load with the same id does not stop them first.
                    load(id)
                }
                is ApiResult.Failure ->
                    _state.update { it.copy(cancelling = false, error = r.error) }
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    private fun startPolling() {
        if (pollJob?.isActive == true) return
        val id = currentId ?: return
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(7_000)
                // Ends the poller if load switched to another course during the delay.
                if (currentId != id) break
                when (val r = repo.getCourse(id)) {
                    is ApiResult.Success -> {
                        _state.update { it.copy(course = r.data) }
                        // An inactive status stops the stream and breaks this loop, which ends
                        // polling too.
                        if (!isActiveStatus(r.data.status)) {
                            stopSse(); break
                        }
                    }
                    is ApiResult.Failure -> Unit // keep trying on transient errors
                }
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel(); pollJob = null
    }

    private fun startSse() {
        if (sseJob?.isActive == true) return
        val id = currentId ?: return
        sseJob = viewModelScope.launch {
            // The wait before a reconnect doubles after each failed or closed stream: 1s, 2s, 4s,
            // 8s, then 15s, because 16s is capped. Any received event resets it to 1s.
            var backoffMs = 1_000L
            while (isActive && currentId == id) {
                try {
                    sse.connect(repo.streamPath(id)).collect {
                        // Events for an old course are skipped, but collection continues until the
                        // stream ends or the job is cancelled.
                        if (currentId != id) return@collect
                        refetchSilently(id)
                        backoffMs = 1_000L
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the job from stopSse ends the loop instead of
                    // counting as a stream error and reconnecting.
                    throw e
                } catch (_: Throwable) {
                    // stream failed: fall through to backoff + reconnect
                }
                // Checked again after the stream ends, so a cancelled job or a changed course does
                // not wait and reconnect.
                if (!isActive || currentId != id) break
                delay(backoffMs)
                backoffMs = (backoffMs * 2).coerceAtMost(15_000L)
            }
        }
    }

    private fun stopSse() {
        sseJob?.cancel(); sseJob = null
    }

    /**
     * Unlike load, this leaves isLoading and error untouched and ignores failures, so stream
     * events show no spinner or error.
     */
    private suspend fun refetchSilently(id: String) {
        when (val r = repo.getCourse(id)) {
            is ApiResult.Success -> {
                _state.update { it.copy(course = r.data) }
                if (!isActiveStatus(r.data.status)) {
                    stopPolling(); stopSse()
                }
            }
            is ApiResult.Failure -> Unit
        }
    }

    override fun onCleared() {
        stopPolling(); stopSse()
        super.onCleared()
    }

    /**
     * Case and underscores are ignored, so "pending" and "Wai_ting" both match. Any other status
     * counts as inactive.
     */
    private fun isActiveStatus(status: String): Boolean =
        status.uppercase().filter { it != '_' } in setOf("STARTED", "PENDING", "WAITING", "CONFIRMED")
}
