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
