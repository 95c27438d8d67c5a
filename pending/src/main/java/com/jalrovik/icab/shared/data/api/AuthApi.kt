package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.data.model.FileBytes

import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

/**
 * Appends a file part to a multipart form, with a Content-Disposition filename
 * and the file's Content-Type.
 */
internal fun FormBuilder.appendFile(key: String, file: FileBytes) {
    append(
        key = key,
        value = file.bytes,
        headers = Headers.build {
            append(
                HttpHeaders.ContentDisposition,
                "filename=\"${file.filename}\"",
            )
            append(HttpHeaders.ContentType, file.mimeType)
        },
    )
}
