package com.jalrovik.icab.shared.presentation

/**
 * Wrapper for one-shot side effects surfaced through the UI state (snackbars,
 * navigation events). Each value is "consumed" exactly once by the UI; once
 * the UI calls [consume] further calls return null.
 */
data class Consumable<T>(
    val value: T,
    private var consumed: Boolean = false,
) {
    /**
     * Consuming flips a constructor property, so equals and hashCode change after the first call.
     */
    fun consume(): T? = if (consumed) null else value.also { consumed = true }

    /** Read without consuming. */
    fun peek(): T = value
}
