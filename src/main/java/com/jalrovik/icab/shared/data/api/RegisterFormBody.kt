package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.data.model.RegisterPayload

import io.ktor.client.request.forms.FormBuilder

/**
 * Multipart-form block body with the registration form fields.
 * Identity document images come through as raw file bytes; the verso side is optional.
 */
class RegisterFormBody(private val payload: RegisterPayload) :
    (FormBuilder) -> Unit {

    override fun invoke(formData: FormBuilder) {
        with(formData) {
            append("noms", payload.noms)
            append("telephone", payload.telephone)
            payload.email?.let { append("email", it) }
            payload.genre?.let { append("genre", it) }
            append("type", payload.type)
            append("password", payload.password)
            append("confirmPassword", payload.confirmPassword)
            append("pieceType", payload.pieceType)
            append("pieceNumero", payload.pieceNumero)
            append("otpCode", payload.otpCode)
            appendFile("pieceRecto", payload.pieceRecto)
            payload.pieceVerso?.let { appendFile("pieceVerso", it) }
        }
    }
}
