package com.jalrovik.icab.shared.data.model

/** Raw bytes of a picked file, with the name and content type sent in a multipart part. */
class FileBytes(
    val bytes: ByteArray,
    val filename: String,
    val mimeType: String,
)
