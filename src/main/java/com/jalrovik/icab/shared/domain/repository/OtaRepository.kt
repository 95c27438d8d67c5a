package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.data.api.AppVersionApi
import com.jalrovik.icab.shared.data.model.AppRelease

/**
 * Mise a jour OTA — compare le versionCode de l'app embarquee avec le dernier
 * release serveur pour la plateforme courante et decide si une MAJ propose
 * (optionnelle) ou obligatoire (versionCode installe < minSupportedVersionCode
 * ou release marque obligatoire).
 *
 * Aucun cache : la decision depend strictement du versionCode de L'APP EN COURS
 * d'execution (BuildInfo), jamais d'un etat stocke. Apres installation d'une
 * version superieure, l'app redemarre avec un versionCode superieur au serveur
 * -> [UpdateDecision.UpToDate] naturellement, sans flag a invalider.
 */
class OtaRepository(
    private val api: AppVersionApi,
    private val buildInfo: BuildInfo,
) {
    suspend fun checkForUpdate(): ApiResult<UpdateDecision> =
        when (val r = api.getLatest(buildInfo.platform)) {
            is ApiResult.Failure -> ApiResult.Failure(r.error)
            is ApiResult.Success -> ApiResult.Success(decide(r.data))
        }

    /**
     * The order of checks matters. UpToDate is tested first, so a build at or above the release is
     * never forced. For example, current 12, release 12 and min 15 gives UpToDate.
     */
    private fun decide(release: AppRelease): UpdateDecision {
        val current = buildInfo.versionCode
        return when {
            current >= release.versionCode -> UpdateDecision.UpToDate
            // Version installee sous le minimum supporte -> MAJ obligatoire
            current < release.minSupportedVersionCode -> UpdateDecision.Mandatory(release)
            // Reached only when current is below the release and at or above the minimum.
            release.mandatory -> UpdateDecision.Mandatory(release)
            else -> UpdateDecision.Available(release)
        }
    }
}

/**
 * Erreurs admises comme "aucune MAJ" silencieusement lors d'un check automatique
 * (hors-ligne, erreur serveur, release introuvable).
 */
fun AppError.isBenignOtaError(): Boolean = this is AppError.Network
    || this is AppError.Server
    || this is AppError.NotFound
