package com.jalrovik.icab.shared.data.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

/**
 * JSON global de l'app — partagé avec les polices `HttpClient`.
 *
 * `ignoreUnknownKeys = true` côté JSON neutralise les nouveaux champs
 * serveur tant que le client n'est pas mis à jour. `explicitNulls = false`
 * évite d'envoyer `null` pour les champs optionnels.
 */
val sharedJson: Json = Json {
    ignoreUnknownKeys = true
    // Lenient parsing also accepts unquoted keys and string values from the server.
    isLenient = true
    // Properties left at their default value are still sent, except nulls, which explicitNulls =
    // false drops.
    encodeDefaults = true
    explicitNulls = false
}

/**
 * Crée un [HttpClient] prêt pour l'API iCAB :
 *  - `ContentNegotiation` JSON
 *  - `Logging` niveau HEADERS
 *  - `HttpTimeout` 30 s requête, 15 s connexion, 30 s socket
 *  - bearer auth connecté à [tokenProvider]
 *
 * @param tokenProvider suspend fun lisant le JWT courant.
 * @param platformKey clé plateforme envoyée en `X-Client-Platform` sur chaque
 *   requête lorsqu'elle n'est pas vide.
 */
fun createApiHttpClient(
    tokenProvider: suspend () -> String?,
    platformKey: String? = null,
): HttpClient = platformHttpClient {
    install(ContentNegotiation) {
        json(sharedJson)
    }
    install(Logging) {
        level = LogLevel.HEADERS
        // The user's JWT stays out of the logs.
        sanitizeHeader { header -> header == HttpHeaders.Authorization }
    }
    install(HttpTimeout) {
        // The total request limit equals the socket limit, so even a slowly streaming response
        // ends after 30 s.
        requestTimeoutMillis = 30_000
        connectTimeoutMillis = 15_000
        socketTimeoutMillis = 30_000
    }
    // A null or blank key adds no header at all, rather than an empty one.
    if (!platformKey.isNullOrBlank()) {
        defaultRequest {
            header("X-Client-Platform", platformKey)
        }
    }
    installBearerAuth(tokenProvider)
}

/**
 * Crée un client HTTP pour les appels hors backend, sans bearer auth.
 *
 * Timeouts :
 *  - `requestTimeoutMillis = Long.MAX_VALUE` : pas de coupure arbitraire
 *  - `connectTimeoutMillis = 15s`
 *  - `socketTimeoutMillis = 300s` : inactivité socket tolérée 5 min
 */
fun createExternalHttpClient(): HttpClient = platformHttpClient {
    // No bearer auth or X-Client-Platform header is installed on this client.
    install(ContentNegotiation) {
        json(sharedJson)
    }
    install(Logging) {
        level = LogLevel.HEADERS
    }
    install(HttpTimeout) {
        // Long.MAX_VALUE lifts the total limit; only the 15 s connect and 300 s idle limits can
        // end a call.
        requestTimeoutMillis = Long.MAX_VALUE
        connectTimeoutMillis = 15_000
        socketTimeoutMillis = 300_000
    }
}
