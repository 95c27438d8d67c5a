package com.jalrovik.icab.shared.data.model

/**
 * Registration input model.
 */
data class RegisterPayload(
    val noms: String,
    val telephone: String,
    val email: String? = null,
    val genre: String? = null,
    val type: String,
    val password: String,
    val confirmPassword: String,
    val pieceType: String,
    val pieceNumero: String,
    val pieceRecto: FileBytes,
    val pieceVerso: FileBytes? = null,
    val otpCode: String = "",
    val otpToken: String,
)
