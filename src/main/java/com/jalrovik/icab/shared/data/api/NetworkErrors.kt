package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.AppError
import kotlin.coroutines.cancellation.CancellationException

// Mapping d'erreurs centralisé.
//
// Mode DEV  -> message brut verbeux avec l'URL cible + hint de lancement (port/MongoDB).
// Mode RELEASE -> message clair et actionnable, sans fuite d'URL ni de stack.

private fun kindOf(e: Throwable): NetKind {
    // Matching is case-insensitive; a null message or class name matches as empty text.
    val msg = (e.message ?: "").lowercase()
    val name = (e::class.simpleName ?: "").lowercase()
    // The first match wins, so text mentioning both a timeout and a refusal is TIMEOUT.
    return when {
        "timeout" in name || "timeout" in msg || "timed out" in msg -> NetKind.TIMEOUT
        "connectexception" in name || "refused" in msg || "getsockopt" in msg || "econnrefused" in msg -> NetKind.REFUSED
        "unknownhost" in name || "no address associated" in msg || "nodename" in msg ||
            "failed to resolve" in msg || "could not resolve" in msg -> NetKind.HOST
        "unreachable" in msg -> NetKind.UNREACHABLE
        else -> NetKind.GENERIC
    }
}

private const val DEV_HINT = "Vérifie que le serveur web tourne (npm run dev, port 4005) et que MongoDB est démarré."

/** Erreur réseau (connexion refusée, timeout, hôte introuvable). */
fun networkAppError(e: Throwable): AppError {
    val kind = kindOf(e)
    // Dev messages name the base URL and exception class; release messages expose neither.
    return if (ApiConfig.isDevelopment()) {
        val target = ApiConfig.baseUrl
        val core = when (kind) {
            NetKind.REFUSED -> "Serveur injoignable : connexion refusée par $target."
            NetKind.TIMEOUT -> "Délai dépassé en contactant $target."
            NetKind.HOST -> "Hôte introuvable : $target."
            NetKind.UNREACHABLE -> "Réseau inaccessible vers $target."
            NetKind.GENERIC -> "Échec de la requête vers $target."
        }
        val cause = e::class.simpleName
        AppError.Network("$core $DEV_HINT [$cause]")
    } else {
        // Release text only separates timeouts; every other kind shares one message.
        val msg = when (kind) {
            NetKind.TIMEOUT -> "Le serveur met trop de temps à répondre. Réessayez dans un instant."
            else -> "Problème de connexion. Vérifiez votre réseau et réessayez."
        }
        AppError.Network(msg)
    }
}

/** Réponse serveur illisible (erreur de sérialisation / parsing). */
fun parsingAppError(e: Throwable): AppError {
    // Only dev mode shows the exception message, or the class name when the message is null.
    val msg = if (ApiConfig.isDevelopment()) {
        "Réponse serveur illisible (parsing) : ${e.message ?: e::class.simpleName}"
    } else {
        "Réponse du serveur invalide. Réessayez plus tard."
    }
    return AppError.Parsing(msg)
}

/** Erreur inattendue générique. */
fun unexpectedAppError(e: Throwable): AppError {
    // A cancelled call is no error: the cancellation goes on up to the caller's coroutine.
    if (e is CancellationException) throw e
    // Une exception réseau déguisée en inattendue est remappée vers networkAppError.
    return when (kindOf(e)) {
        // Non-network exceptions stay Unknown with code EXCEPTION; any recognised network kind
        // goes to networkAppError.
        NetKind.GENERIC -> {
            val msg = if (ApiConfig.isDevelopment()) {
                "Erreur inattendue : ${e::class.simpleName}: ${e.message ?: "sans message"}. $DEV_HINT"
            } else {
                "Une erreur inattendue est survenue. Réessayez, et contactez le support si le problème persiste."
            }
            AppError.Unknown("EXCEPTION", msg)
        }
        else -> networkAppError(e)
    }
}
