package com.jalrovik.icab.shared.presentation.onboarding

import com.jalrovik.icab.shared.data.model.FileBytes
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Brouillon du parcours onboarding.
 * Les fichiers de la piece d'identite (recto/verso) sont transitoires et ne sont pas serialises.
 */
@Serializable
data class RegistrationDraft(
    val typeCompte: String? = null,
    val noms: String? = null,
    val genre: String? = null,
    val telephone: String? = null,
    val otpToken: String? = null,
    val pieceType: String? = null,
    val pieceNumero: String? = null,
    @Transient val pieceRecto: FileBytes? = null,
    @Transient val pieceVerso: FileBytes? = null,
    val email: String? = null,
    val password: String? = null,
)
