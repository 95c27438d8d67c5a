package com.jalrovik.icab.shared.presentation.booking

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Any missing endpoint or coordinate clears both distanceKm and route, so an old distance is never
 * kept.
 */
internal fun BookingUiState.recomputeDistance(): BookingUiState {
    val depart = draft.lieuDepart ?: return copy(distanceKm = null, route = null)
    val arrivee = draft.lieuArrivee ?: return copy(distanceKm = null, route = null)
    val dLat = depart.latitude ?: return copy(distanceKm = null, route = null)
    val dLng = depart.longitude ?: return copy(distanceKm = null, route = null)
    val aLat = arrivee.latitude ?: return copy(distanceKm = null, route = null)
    val aLng = arrivee.longitude ?: return copy(distanceKm = null, route = null)
    return copy(
        distanceKm = haversineKm(dLat, dLng, aLat, aLng),
        // Un nouveau départ/arrivée invalide l'itinéraire détaillé précédent.
        route = null,
    )
}

/**
 * Great-circle distance on a sphere of radius 6371 km. For example, one degree of latitude at the
 * same longitude gives about 111.2 km.
 */
private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val earthRadiusKm = 6371.0
    val dLat = (lat2 - lat1).toRadians()
    val dLng = (lng2 - lng1).toRadians()
    val a = sin(dLat / 2).pow(2.0) +
        cos(lat1.toRadians()) * cos(lat2.toRadians()) * sin(dLng / 2).pow(2.0)
    return earthRadiusKm * 2 * atan2(sqrt(a), sqrt(1 - a))
}

private fun Double.toRadians(): Double = this * PI / 180.0
