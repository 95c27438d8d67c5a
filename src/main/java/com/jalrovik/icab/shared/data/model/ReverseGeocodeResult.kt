package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Coordinates stay strings as received; a missing place_id or address decodes as null.
 */
@Serializable
data class ReverseGeocodeResult(
    val place_id: Long? = null,
    val lat: String,
    val lon: String,
    val display_name: String,
    val address: GeocodeAddress? = null,
)

/** A search result has the same shape as a reverse-geocoding one. */
typealias GeocodeResult = ReverseGeocodeResult
