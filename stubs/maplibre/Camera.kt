/* Stand-in for MapLibre's camera (see MapLibre.kt). */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max

class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng): Builder = apply { this.target = target }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

/** Where the camera goes, given the size of the view in pixels. */
fun interface CameraUpdate {
    fun positionFor(current: CameraPosition, width: Int, height: Int): CameraPosition
}

object CameraUpdateFactory {
    fun newLatLngZoom(target: LatLng, zoom: Double) = CameraUpdate { _, _, _ -> CameraPosition(target, zoom) }

    /** Centres the bounds and picks the largest zoom at which they fit inside the padding. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { current, width, height ->
        val spanLng = max(bounds.northEast.longitude - bounds.southWest.longitude, 1e-6)
        val spanLat = max(bounds.northEast.latitude - bounds.southWest.latitude, 1e-6) / cos(Math.toRadians(bounds.center.latitude))
        val fit = minOf((width - 2 * padding).coerceAtLeast(1) / spanLng, (height - 2 * padding).coerceAtLeast(1) / spanLat)
        CameraPosition(bounds.center, if (width <= 0) current.zoom else ln(fit * 360 / 256) / ln(2.0))
    }
}
