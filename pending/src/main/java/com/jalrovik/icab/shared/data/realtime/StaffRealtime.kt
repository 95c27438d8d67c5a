package com.jalrovik.icab.shared.data.realtime

import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionState
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Long-lived SSE connection scoped to a signed-in session.
 *
 * The stream runs in its own `CoroutineScope`; a change of the
 * session's signed-in state cancels the running connection.
 *
 * **Reconnection** uses exponential backoff (1 s → 2 s → 4 s → …
 * cap 30 s). The retry doesn't have a max retry count.
 *
 * Backoff resets to its floor as soon as the upstream emits any
 * message — that's the signal "connection is healthy again".
 */
public class StaffRealtime(
    private val sseClient: SseClient,
    private val session: StaffSessionManager,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _events = MutableSharedFlow<SseMessage>(extraBufferCapacity = 32)
    public val events: SharedFlow<SseMessage> = _events.asSharedFlow()
    private var started = false

    public fun start() {
        // Repeated calls are no-ops, so only one session watcher runs.
        if (started) return
        started = true
        scope.launch {
            // Only run while the user is signed in. We collect from
            // the manager so the connection naturally pauses on
            // sign-out and resumes on sign-in — no extra
            // bookkeeping at the call site.
            session.state
                .map { it is StaffSessionState.Authenticated }
                .distinctUntilChanged()
                .collectLatest { authenticated ->
                    if (!authenticated) return@collectLatest
                    // Runs until cancelled. A switch to signed-out cancels it through
                    // collectLatest.
                    runStreamLoop()
                }
        }
    }

    private suspend fun runStreamLoop() {
        var backoff = INITIAL_BACKOFF_MS
        while (coroutineContext.isActive) {
            try {
                sseClient
                    .connect(STREAM_PATH)
                    .collect { msg ->
                        // Any inbound message resets the backoff —
                        // even a single ping is a success signal.
                        backoff = INITIAL_BACKOFF_MS
                        // With no replay, only current subscribers receive this. When the 32-slot
                        // buffer is full, emit suspends, so a slow collector stalls reading the
                        // stream.
                        _events.emit(msg)
                    }
            } catch (e: CancellationException) {
                // Rethrown so that collectLatest cancelling on sign-out ends this loop instead of
                // being swallowed below as a connection failure.
                throw e
            } catch (_: Throwable) {
                // swallow and back off
            }
            // Skips the backoff wait once the loop has been cancelled.
            if (!coroutineContext.isActive) break
            // If we got here, the flow ended (connection lost). Wait
            // then retry with capped exponential growth.
            delay(backoff)
            // Doubling with a 30 s cap gives waits of 1, 2, 4, 8, 16, then 30 s (32 is capped),
            // and 30 s from then on until a message arrives.
            backoff = minOf(backoff * 2, MAX_BACKOFF_MS)
        }
    }

    private companion object {
        const val STREAM_PATH: String = "/stream"
        const val INITIAL_BACKOFF_MS: Long = 1_000
        const val MAX_BACKOFF_MS: Long = 30_000
    }
}
