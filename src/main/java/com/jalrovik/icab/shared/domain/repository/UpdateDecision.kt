package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.data.model.AppRelease

/** Résultat de la vérification de mise à jour. */
sealed class UpdateDecision {
    object UpToDate : UpdateDecision()
    /**
     * Available and Mandatory both carry the release; only the variant differs.
     */
    data class Available(val release: AppRelease) : UpdateDecision()
    data class Mandatory(val release: AppRelease) : UpdateDecision()
}
