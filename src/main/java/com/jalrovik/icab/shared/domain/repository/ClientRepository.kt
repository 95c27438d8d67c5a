package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ACTIVE
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.ProfilePhotoResponse
import com.jalrovik.icab.shared.data.model.UpdateProfileRequest
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import com.jalrovik.icab.shared.data.storage.SessionManager

/**
 * Gestion du profil client + pièces justificatives. Maintient la [SessionManager]
 * cohérente avec le backend : chaque mutation de profil ré-applique le [ClientUser]
 * renvoyé par le serveur dans la session courante.
 */
class ClientRepository(
    private val api: ClientApi,
    private val session: SessionManager,
) {
    /**
     * The session is refreshed only on success; a failure is returned as is and leaves the stored
     * user untouched.
     */
    suspend fun getProfile(): ApiResult<ClientUser> =
        api.getMe().also { if (it is ApiResult.Success) session.updateUser(it.data) }

    /**
     * Valide la session auprès du serveur. Si le statut renvoyé n'est
     * plus `__ACTIVE__`, la session locale est effacée.
     *
     * Retourne `true` si la session est encore valide ; `false` sinon.
     *
     * Contrairement à [getProfile], les échecs sont remontés comme `false`, sans
     * déconnecter l'utilisateur.
     */
    suspend fun validateSession(): Boolean = when (val r = api.getMe()) {
        is ApiResult.Success -> {
            val status = r.data.statut
            // A null status counts as active, so the session is kept and refreshed.
            if (status == null || status == ACTIVE) {
                session.updateUser(r.data)
                true
            } else {
                session.logout()
                false
            }
        }
        is ApiResult.Failure -> false
    }

    suspend fun updateProfile(
        noms: String? = null,
        email: String? = null,
        genre: String? = null,
    ): ApiResult<ClientUser> =
        api.updateMe(UpdateProfileRequest(noms, email, genre)).also {
            // On success the user returned by the server replaces the session user, so local state
            // follows the server's view of the edit.
            if (it is ApiResult.Success) session.updateUser(it.data)
        }

    suspend fun changePassword(ancienPassword: String, nouveauPassword: String): ApiResult<GenericSuccess> =
        api.changePassword(ancienPassword, nouveauPassword)

    /** Charge une image de pièce. `null` si échec. */
    suspend fun loadPieceImage(resourcePath: String?): ByteArray? =
        when (val r = api.fetchResource(resourcePath ?: return null)) {
            is ApiResult.Success -> r.data
            is ApiResult.Failure -> null
        }

    /**
     * On success the result is the refetched profile, not the upload response; if that refetch
     * fails, its failure is returned even though the upload went through.
     */
    suspend fun uploadPiece(payload: UploadPiecePayload): ApiResult<ClientUser> =
        api.uploadPiece(payload).let { r ->
            when (r) {
                is ApiResult.Failure -> ApiResult.Failure(r.error)
                is ApiResult.Success -> {
                    // On re-fetch le profil pour mettre à jour la session.
                    when (val me = api.getMe()) {
                        is ApiResult.Success -> {
                            session.updateUser(me.data)
                            me
                        }
                        is ApiResult.Failure -> me
                    }
                }
            }
        }

    suspend fun uploadProfilePhoto(photo: FileBytes): ApiResult<ProfilePhotoResponse> =
        when (val r = api.uploadProfilePhoto(photo)) {
            is ApiResult.Success -> {
                // The profile is refetched because the photo response is not a ClientUser.
                when (val me = api.getMe()) {
                    is ApiResult.Success -> session.updateUser(me.data)
                    is ApiResult.Failure -> {} // réponse photo OK mais refresh profil KO : on garde
                }
                // The upload response is returned whether or not the profile refresh succeeded.
                r
            }
            is ApiResult.Failure -> r
        }
}
