package com.jalrovik.icab.shared.data.api

/**
 * Signale à la couche plateforme qu'une session authentifiée est devenue
 * invalide. La couche plateforme enregistre un handler via [setHandler].
 */
object SessionInvalidationBus {
    /**
     * One handler only: setHandler replaces it, and notifications before registration are dropped.
     */
    private var handler: (() -> Unit)? = null

    fun setHandler(h: () -> Unit) { handler = h }

    fun notifyInvalid() {
        handler?.invoke()
    }
}
