package com.jalrovik.icab.shared.data.api

/**
 * Types d'échec réseau.
 * `GENERIC` = erreur inattendue (non-réseau).
 */
internal enum class NetKind {
    REFUSED,
    TIMEOUT,
    HOST,
    UNREACHABLE,
    /**
     * Only this kind stays in unexpectedAppError; all others are rerouted.
     */
    GENERIC,
}
