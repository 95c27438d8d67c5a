/*
 * Keeps a server-sent event stream open while the session is authenticated. Each message is
 * republished on a shared flow, and a client_updated message also refreshes the client profile.
 * start launches one collector on the session state, and each switch to authenticated runs the
 * reconnect loop. collectLatest cancels that loop when the session leaves the authenticated state.
 * The loop reconnects after a failure or the end of the stream, with a doubling delay that any
 * received message resets.
 */
package com.jalrovik.icab.shared.data.realtime

import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.ClientRepository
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

class ClientRealtime(
    private val sseClient: SseClient,
    private val session: SessionManager,
    private val clientRepository: ClientRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * While subscribers are present, emit suspends once 32 buffered messages are still pending.
     */
    private val _events = MutableSharedFlow<SseMessage>(extraBufferCapacity = 32)
    val events: SharedFlow<SseMessage> = _events.asSharedFlow()

    /**
     * Makes repeat calls to start no-ops.
     */
    private var started = false

    /** Écoute le flux temps réel tant que la session est authentifiée. */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            session.state
                .map { it is SessionState.Authenticated }
                .distinctUntilChanged()
                .collectLatest { isAuth -> if (isAuth) runStreamLoop() }
        }
    }

    private suspend fun runStreamLoop() {
        var backoff = INITIAL_BACKOFF_MS
        var firstConnect = true
        while (coroutineContext.isActive) {
            if (!firstConnect) {
                delay(backoff)
                // Successive delays run 1s, 2s, 4s, 8s, 16s, then stay at 30s.
                backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
                if (!coroutineContext.isActive) break
            }
            firstConnect = false
            try {
                sseClient.connect(STREAM_PATH).collect { msg ->
                    backoff = INITIAL_BACKOFF_MS
                    onEvent(msg)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Erreur de connexion : nouvelle tentative après le délai
            }
        }
    }

    private suspend fun onEvent(msg: SseMessage) {
        _events.emit(msg)
        if (msg.type == "client_updated") {
            // Failures of the refresh are swallowed so they cannot break the stream loop.
            runCatching { clientRepository.getProfile() }
        }
    }

    private companion object {
        const val STREAM_PATH = "/stream"
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
    }
}
