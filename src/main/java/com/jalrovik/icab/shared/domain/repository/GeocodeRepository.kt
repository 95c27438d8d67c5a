/*
 * Turns geocoding search and reverse lookups into Lieu values. Failures pass through untouched,
 * and on success the short label is the text of display_name before its first comma.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.GeocodeApi
import com.jalrovik.icab.shared.data.model.Lieu

/**
 * Repository Geocodage — autocomplete de lieux.
 * Mappe GeocodeResult (api) -> Lieu (modele domaine/UI) avec libelle nettoye.
 */
class GeocodeRepository(private val api: GeocodeApi) {

    suspend fun search(query: String, limit: Int = 5): ApiResult<List<Lieu>> =
        when (val r = api.search(query, limit)) { is ApiResult.Failure -> r
            is ApiResult.Success -> ApiResult.Success(
                r.data.mapNotNull { g ->
                    val lat = g.lat.toDoubleOrNull() ?: return@mapNotNull null
                    // A result is dropped when its lat or lon does not parse as a Double, so the
                    // list can be shorter than limit, or empty.
                    val lon = g.lon.toDoubleOrNull() ?: return@mapNotNull null
                    // For "Gare, Rue X, Ville" the label is "Gare"; a name with no comma is used
                    // whole.
                    Lieu(g.display_name.substringBefore(",").trim(), lat, lon, g.display_name)
                }) }

    suspend fun reverse(latitude: Double, longitude: Double): ApiResult<Lieu> =
        when (val r = api.reverse(latitude, longitude)) { is ApiResult.Failure -> r
            is ApiResult.Success -> {
                // Unlike search, this keeps the result when a coordinate does not parse, and uses
                // the latitude or longitude that was asked for instead.
                val g = r.data
                ApiResult.Success(Lieu(
                    g.display_name.substringBefore(",").trim(),
                    g.lat.toDoubleOrNull() ?: latitude,
                    g.lon.toDoubleOrNull() ?: longitude,
                    g.display_name))
            } }
}
