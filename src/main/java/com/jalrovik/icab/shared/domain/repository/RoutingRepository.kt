package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.RoutingApi
import com.jalrovik.icab.shared.data.model.RouteResult

/**
 * Repository Tracé de route. Aucun cache ni persistance : la géométrie est
 * demandée à l'API à chaque appel.
 */
class RoutingRepository(private val api: RoutingApi) {
    /**
     * Pairs are departure then arrival, with latitude before longitude in each pair.
     */
    suspend fun route(
        departLat: Double,
        departLng: Double,
        arriveeLat: Double,
        arriveeLng: Double,
    ): ApiResult<RouteResult> = api.route(departLat, departLng, arriveeLat, arriveeLng)
}
