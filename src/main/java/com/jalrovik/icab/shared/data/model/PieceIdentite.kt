package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** The client's ID piece: its number, photos and, once rejected, the reason. */
@Serializable
data class PieceIdentite(
    val numero: String? = null,
    val raisonRejet: String? = null,
    val photoRecto: PhotoDoc? = null,
    val photoVerso: PhotoDoc? = null,
)
