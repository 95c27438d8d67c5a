/*
 * Gives read-only access to services. listServices passes its optional category on to ServicesApi,
 * and the category is null by default.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ServicesApi
import com.jalrovik.icab.shared.data.model.Service

/** Repository Services. Lecture seule. */
class ServiceRepository(private val api: ServicesApi) {
    suspend fun listServices(categorie: String? = null): ApiResult<List<Service>> =
        api.list(categorie)
}
