package com.jalrovik.icab.shared.core

/**
 * Typed application error.
 *
 * Each variant carries a [userMessage] in French, meant to be shown to the user.
 */
sealed class AppError(open val userMessage: String) {

    /** The user must wait before trying again. */
    data class AttemptDelay(override val userMessage: String) : AppError(userMessage)

    /** OTP code has expired — a new one must be requested. */
    data class OtpExpired(override val userMessage: String = "Le code a expiré. Demandez-en un nouveau.") : AppError(userMessage)

    /** Entered OTP code is incorrect. */
    data class OtpInvalid(override val userMessage: String = "Code OTP incorrect.") : AppError(userMessage)

    /** Too many incorrect OTP attempts — a new code is required. */
    data class OtpMaxAttempts(override val userMessage: String = "Trop de tentatives. Demandez un nouveau code.") : AppError(userMessage)

    /** SMS sending is not available for this number. */
    data class OtpOperatorBlocked(override val userMessage: String = "L'envoi de SMS n'est pas disponible pour ce numéro.") : AppError(userMessage)

    /** Too many OTP requests. */
    data class OtpRateLimited(override val userMessage: String) : AppError(userMessage)

    /** An account already exists. */
    data class CompteExistant(override val userMessage: String) : AppError(userMessage)

    /** An account is required. */
    data class CompteRequis(override val userMessage: String) : AppError(userMessage)

    /** Invalid credentials. */
    data class IdentifiantsInvalides(override val userMessage: String) : AppError(userMessage)

    /** Duplicate entry. */
    data class Duplication(override val userMessage: String) : AppError(userMessage)

    /** The requester is not authorized. */
    data class NotAuthorized(override val userMessage: String) : AppError(userMessage)

    /** Invalid input. */
    data class InvalidEntries(override val userMessage: String) : AppError(userMessage)

    /** Session expired or invalid — the user must log in again. */
    data class InvalidSession(override val userMessage: String = "Votre session a expiré, veuillez vous reconnecter.") : AppError(userMessage)

    /** Requested resource not found. */
    data class NotFound(override val userMessage: String) : AppError(userMessage)

    /** Internal server error. */
    data class Server(override val userMessage: String = "Une erreur interne est survenue. Réessayez plus tard.") : AppError(userMessage)

    /** Network unavailable or unreachable. */
    data class Network(override val userMessage: String = "Problème de connexion. Vérifiez votre réseau et réessayez.") : AppError(userMessage)

    /** Response body could not be parsed. */
    data class Parsing(override val userMessage: String = "Réponse serveur invalide.") : AppError(userMessage)

    /** No authenticated session available when one is required. */
    data class NoSession(override val userMessage: String = "Vous devez vous connecter pour continuer.") : AppError(userMessage)

    /** Error identified only by an unmapped [code]. */
    data class Unknown(val code: String, override val userMessage: String) : AppError(userMessage)
}

/**
 * Associe le code (marqueur serveur) au type d'erreur typé.
 */
fun appErrorFromServer(code: String, message: String): AppError = when (code) {
    // Codes are matched as exact strings, double underscores included.
    ERR_NOT_AUTHORIZED -> AppError.NotAuthorized(message)
    ERR_INVALID_SESSION -> AppError.InvalidSession(message)
    ERR_NO_SESSION -> AppError.NoSession(message)
    ERR_DUPLICATION -> AppError.Duplication(message)
    ERR_NOT_FOUND -> AppError.NotFound(message)
    ERR_COMPTE_REQUIS -> AppError.CompteRequis(message)
    ERR_COMPTE_EXISTANT -> AppError.CompteExistant(message)
    ERR_IDENTIFIANTS_INVALIDES -> AppError.IdentifiantsInvalides(message)
    ERR_ATTEMPT_DELAY -> AppError.AttemptDelay(message)
    ERR_OTP_INVALID -> AppError.OtpInvalid(message)
    ERR_OTP_EXPIRED -> AppError.OtpExpired(message)
    ERR_OTP_MAX_ATTEMPTS -> AppError.OtpMaxAttempts(message)
    ERR_OTP_RATE_LIMITED -> AppError.OtpRateLimited(message)
    ERR_OTP_OPERATOR_BLOCKED -> AppError.OtpOperatorBlocked(message)
    ERR_INVALID_ENTRIES -> AppError.InvalidEntries(message)
    // The server's internal-error marker becomes Server, not Unknown.
    ERR_INTERNAL -> AppError.Server(message)
    else -> when {
        // The bare form without underscores is also accepted as InvalidEntries.
        code == "INVALID_ENTRIES" -> AppError.InvalidEntries(message)
        else -> AppError.Unknown(code, message)
    }
}
