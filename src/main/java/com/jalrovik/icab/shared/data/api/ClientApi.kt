package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ChangePasswordRequest
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.ProfilePhotoResponse
import com.jalrovik.icab.shared.data.model.UpdateProfileRequest
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlin.coroutines.cancellation.CancellationException

/** Services du profil client (`/me`). */
class ClientApi internal constructor(private val client: ApiClient) {

    /** GET /me → profil client. */
    suspend fun getMe(): ApiResult<ClientUser> =
        envelopeCall { client.httpClient.get(ApiConfig.apiUrl("/me")) }

    /** PATCH /me → met à jour le profil ; renvoie le profil à jour. */
    suspend fun updateMe(request: UpdateProfileRequest): ApiResult<ClientUser> =
        envelopeCall {
            client.httpClient.patch(ApiConfig.apiUrl("/me")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }

    /** POST /me/password → change le mot de passe. */
    suspend fun changePassword(
        ancienPassword: String,
        nouveauPassword: String,
    ): ApiResult<GenericSuccess> {
        val request = ChangePasswordRequest(
            ancienPassword = ancienPassword,
            nouveauPassword = nouveauPassword,
        )
        return envelopeCall {
            client.httpClient.post(ApiConfig.apiUrl("/me/password")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }
    }

    /**
     * POST /me/piece → dépose une pièce d'identité (photoRecto obligatoire,
     * photoVerso optionnel).
     */
    suspend fun uploadPiece(payload: UploadPiecePayload): ApiResult<GenericSuccess> =
        envelopeCall {
            client.httpClient.post(ApiConfig.apiUrl("/me/piece")) {
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append("type", payload.type)
                            append("numero", payload.numero)
                            appendFile("photoRecto", payload.photoRecto)
                            // The photoVerso part is sent only when present and left out entirely
                            // otherwise.
                            payload.photoVerso?.let { appendFile("photoVerso", it) }
                        },
                    ),
                )
            }
        }

    /** POST /me/photo → téléverse la photo de profil. */
    suspend fun uploadProfilePhoto(photo: FileBytes): ApiResult<ProfilePhotoResponse> =
        envelopeCall {
            client.httpClient.post(ApiConfig.apiUrl("/me/photo")) {
                setBody(MultiPartFormDataContent(formData { appendFile("photo", photo) }))
            }
        }

    /**
     * GET /resource?url=… — récupère les octets bruts d'une ressource via le serveur.
     * Ne passe pas par l'enveloppe JSON : un statut HTTP hors succès donne une erreur
     * serveur, sinon le corps est renvoyé tel quel.
     */
    suspend fun fetchResource(resourcePath: String): ApiResult<ByteArray> = try {
        // Built from baseUrl rather than apiUrl, and read as raw bytes with no envelope.
        val httpResponse = client.httpClient.get("${ApiConfig.baseUrl}/resource") {
            parameter("url", resourcePath)
        }
        // Any non-2xx status fails with its code, and the body is not read.
        if (!httpResponse.status.isSuccess()) {
            ApiResult.Failure(AppError.Server("Aperçu indisponible (HTTP ${httpResponse.status.value})"))
        } else {
            ApiResult.Success(httpResponse.readBytes())
        }
    } catch (e: IOException) {
        ApiResult.Failure(AppError.Network())
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        ApiResult.Failure(AppError.Server(e.message ?: "Erreur de chargement de l'aperçu"))
    }

    /**
     * Exécute la requête et convertit l'enveloppe JSON en [ApiResult] ; une erreur de
     * session signalée par le serveur est diffusée sur [SessionInvalidationBus].
     */
    private suspend inline fun <reified T> envelopeCall(send: () -> HttpResponse): ApiResult<T> {
        return try {
            val response = send()
            val envelope = try {
                // Being inline and reified keeps T, so the body is decoded as an envelope of that
                // exact payload type.
                response.body<ApiEnvelope<T>>()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // Any other failure while decoding the body, an I/O error included, returns here as a
                // Server error carrying the HTTP status, so the outer catches never see it.
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }
            val data = envelope.data
            when {
                envelope.success && data != null -> ApiResult.Success(data)
                // A success without data still yields Success, with Unit as its value.
                envelope.success && data == null -> ApiResult.Success(Unit as T)
                else -> {
                    // A missing error name or message falls back to UNKNOWN_ERROR and a generic
                    // text.
                    val error = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    // Only these three errors are broadcast as a session problem; the failure is
                    // still returned to the caller afterwards.
                    if (error is AppError.NoSession || error is AppError.InvalidSession ||
                        error is AppError.NotAuthorized
                    ) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(error)
                }
            }
        } catch (e: IOException) {
            // The catches go from most specific to least, and Throwable comes last to take
            // whatever the two above miss.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
