/*
 * Gives the partner space its dashboard, vehicle list and single vehicle. Each call goes straight
 * to PartenaireApi, and its ApiResult comes back unchanged, with no cache.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.PartenaireApi
import com.jalrovik.icab.shared.data.model.DashboardPartenaire
import com.jalrovik.icab.shared.data.model.StaffVehicule

/**
 * Repository Espace partenaire.
 */
class PartenaireRepository(private val api: PartenaireApi) {
    suspend fun dashboard(): ApiResult<DashboardPartenaire> = api.dashboard()
    suspend fun vehicules(): ApiResult<List<StaffVehicule>> = api.vehicules()
    /**
     * The id is passed on as given, and the method does not check it first.
     */
    suspend fun vehicule(id: String): ApiResult<StaffVehicule> = api.vehicule(id)
}
