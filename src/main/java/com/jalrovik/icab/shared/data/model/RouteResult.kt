package com.jalrovik.icab.shared.data.model

/**
 * A resolved route between two geographic points.
 *
 * @property distanceMeters full route distance in metres.
 * @property durationSeconds full route duration in seconds.
 * @property geometryGeoJson the route's geometry as a GeoJSON string.
 */
data class RouteResult(
    val distanceMeters: Double,
    val durationSeconds: Double,
    val geometryGeoJson: String,
) {
    /** Distance in kilometres. */
    val distanceKm: Double get() = distanceMeters / 1000.0

    /** Duration in whole minutes, rounded to nearest, minimum 1 minute. */
    val durationMinutes: Int get() = (durationSeconds / 60.0 + 0.5).toInt().coerceAtLeast(1)
}
