@file:JvmName("AppErrorKt")

package com.jalrovik.icab.shared.core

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
