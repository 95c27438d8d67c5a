package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.generateUuid
import com.jalrovik.icab.shared.data.api.InstallApi
import com.jalrovik.icab.shared.data.model.InstallRegisterResponse
import com.jalrovik.icab.shared.data.storage.SecureStorage
import com.jalrovik.icab.shared.data.storage.SecureStorageKeys

/**
 * Install · identite de l'installation cote client.
 * Le deviceId est genere localement (UUID) la premiere fois puis persiste
 * dans SecureStorage -> meme identifiant renvoye a chaque enregistrement.
 */
class InstallRepository(
    private val api: InstallApi,
    private val storage: SecureStorage,
) {
    /**
     * A blank stored value counts as absent and is replaced with a new UUID.
     */
    fun getOrCreateDeviceId(): String {
        val existing = storage.getString(SecureStorageKeys.INSTALL_DEVICE_ID)
        if (!existing.isNullOrBlank()) return existing
        val fresh = generateUuid()
        storage.putString(SecureStorageKeys.INSTALL_DEVICE_ID, fresh)
        return fresh
    }

    /**
     * The first call creates and stores the id. Later registrations resend that same id.
     */
    suspend fun registerInstall(
        platform: String,
        telephone: String?,
        appVersion: String,
    ): ApiResult<InstallRegisterResponse> = api.register(
        deviceId = getOrCreateDeviceId(),
        platform = platform,
        telephone = telephone,
        appVersion = appVersion,
    )
}
