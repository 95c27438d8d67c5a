package com.jalrovik.icab.shared.data.api

/**
 * Synchronous, lock-free Bearer token holder read by Ktor's `defaultRequest` block, whose
 * lambda can't suspend. The token lives in a volatile cell.
 */
internal object BearerTokenCache {
    @Volatile private var current: String? = null
    fun snapshot(): String? = current
    fun update(token: String?) { current = token }
}
