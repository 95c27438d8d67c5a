package com.jalrovik.icab.shared.data.api

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.headers
import io.ktor.http.HttpHeaders

/**
 * Installs Bearer-token injection that reads from [BearerTokenCache]: every request gets an
 * `Authorization: Bearer ...` header while a token is cached. [tokenProvider] is not consulted.
 */
internal fun HttpClientConfig<*>.installBearerAuth(tokenProvider: suspend () -> String?) {
    defaultRequest {
        val token = BearerTokenCache.snapshot()
        if (token != null) {
            headers {
                append(HttpHeaders.Authorization, "Bearer $token")
            }
        }
    }
}
