/*
 * Forwards every driver-side call to ChauffeurApi unchanged and returns its result; the repository
 * keeps no state of its own and adds only default argument values.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ChauffeurApi
import com.jalrovik.icab.shared.data.model.StaffCoursesPage

class ChauffeurRepository(private val api: ChauffeurApi) {
    suspend fun dashboard() = api.dashboard()

    /**
     * Defaults request page 1 with 20 entries and a null status, and all three are handed to
     * ChauffeurApi as given.
     */
    suspend fun courses(page: Int = 1, limit: Int = 20, status: String? = null): ApiResult<StaffCoursesPage> =
        api.courses(page, limit, status)

    suspend fun course(id: String) = api.course(id)

    suspend fun waiting(id: String) = api.waiting(id)

    suspend fun start(id: String) = api.start(id)

    /**
     * endDateTime defaults to null, so callers can omit it and it is passed on as null.
     */
    suspend fun complete(id: String, endDateTime: String? = null) = api.complete(id, endDateTime)

    suspend fun setModePaiement(id: String, modePaiement: String) =
        api.setModePaiement(id, modePaiement)

    suspend fun reportPosition(
        latitude: Double,
        longitude: Double,
        accuracy: Double? = null,
        heading: Double? = null,
        speed: Double? = null,
    ) = api.reportPosition(latitude, longitude, accuracy, heading, speed)
}
