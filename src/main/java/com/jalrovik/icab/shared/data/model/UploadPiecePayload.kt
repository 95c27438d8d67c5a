/*
 * Plain holder without serialization: type and numero, a required recto photo and an optional
 * verso photo.
 */
package com.jalrovik.icab.shared.data.model

data class UploadPiecePayload(
    val type: String,
    val numero: String,
    val photoRecto: FileBytes,
    val photoVerso: FileBytes? = null,
)
