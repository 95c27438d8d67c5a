/* Stand-in for MapLibre's geometry and camera types (see MapLibre.kt). */
package org.maplibre.android.geometry

/**
 * Unlike MapLibre, LatLng here checks no coordinate range, and the bounds builder accepts a single
 * point, where MapLibre throws for fewer than two.
 */
class LatLng(var latitude: Double, var longitude: Double)

class LatLngBounds(val southWest: LatLng, val northEast: LatLng) {
    val center: LatLng get() = LatLng((southWest.latitude + northEast.latitude) / 2, (southWest.longitude + northEast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder = apply { points.add(point) }

        fun build() = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
        )
    }
}
