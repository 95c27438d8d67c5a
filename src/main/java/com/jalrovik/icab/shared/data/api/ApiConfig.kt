package com.jalrovik.icab.shared.data.api

/**
 * Single source of truth for the iCab backend base URL and API path prefix.
 * Starts from the per-platform [PLATFORM_DEFAULT_BASE_URL].
 */
object ApiConfig {

    var baseUrl: String = PLATFORM_DEFAULT_BASE_URL
        private set

    var apiPrefix: String = "/api/client"
        private set

    /**
     * Override the API base URL at runtime.
     */
    fun overrideBaseUrl(url: String) {
        baseUrl = url.trimEnd('/')
    }

    /**
     * Override the API path prefix (e.g. "/api/v2/client").
     */
    fun overridePrefix(prefix: String) {
        apiPrefix = "/" + prefix.trim('/')
    }

    /** Path = baseUrl + apiPrefix + path. A missing leading slash on [path] is added. */
    fun apiUrl(path: String): String {
        val leading = if (path.startsWith("/")) path else "/$path"
        return "$baseUrl$apiPrefix$leading"
    }

    fun isDevelopment(): Boolean = !baseUrl.contains("ride-app.example", ignoreCase = true)
    fun isProduction(): Boolean = !isDevelopment()
}
