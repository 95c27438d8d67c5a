/*
 * Normalises Niger phone numbers: toCompact reduces any input to "+227" plus eight digits or
 * returns null, and toDisplay and isValidNigerian both build on it.
 */
package com.jalrovik.icab.shared.core

/**
 * Normalisation du téléphone nigérien (+227 suivi de 8 chiffres).
 */
object PhoneUtils {

    private const val PREFIX = "+227"
    private const val LOCAL_LENGTH = 8

    fun toCompact(raw: String): String? {
        var digits = raw.filter { it.isDigit() || it == '+' }
        // International "00227" dialing becomes "+227", e.g. "00 227 12 34 56 78" filters to
        // "0022712345678" and then becomes "+22712345678".
        if (digits.startsWith("00227")) digits = "+" + digits.removePrefix("00")
        // A bare local number such as "12345678" (or "22712345") gets the prefix added.
        if (!digits.startsWith(PREFIX) && digits.length == LOCAL_LENGTH) digits = PREFIX + digits
        // Catches a prefix given without "+", e.g. "22712345678", which has eleven digits and so
        // skipped the bare-local-number step.
        if (digits.startsWith("227") && !digits.startsWith("+227")) digits = "+$digits"
        if (!digits.startsWith(PREFIX)) return null
        val local = digits.removePrefix(PREFIX)
        if (local.length != LOCAL_LENGTH || !local.all { it.isDigit() }) return null
        return digits
    }

    fun toDisplay(compact: String): String {
        val normalized = toCompact(compact) ?: return compact
        val local = normalized.removePrefix(PREFIX)
        return buildString {
            append(PREFIX).append(' ')
            // Four two-digit pairs, so "+22712345678" displays as "+227 12 34 56 78".
            for (i in 0 until LOCAL_LENGTH step 2) {
                if (i > 0) append(' ')
                append(local.substring(i, i + 2))
            }
        }
    }

    fun isValidNigerian(raw: String): Boolean = toCompact(raw) != null
}
