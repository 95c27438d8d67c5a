/*
 * Exposes the vehicle catalogue by delegating the list request directly to the vehicles API.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.VehiculesApi
import com.jalrovik.icab.shared.data.model.Vehicule

/** Catalogue des véhicules, filtrable par catégorie. */
class VehiculeRepository(private val api: VehiculesApi) {
    /**
     * The optional categorie, null by default, goes unchanged to api.list.
     */
    suspend fun listVehicules(categorie: String? = null): ApiResult<List<Vehicule>> =
        api.list(categorie)
}
