/* Stand-in for MapLibre's location modes (see MapLibre.kt). */
package org.maplibre.android.location.modes

object CameraMode {
    const val TRACKING = 24
}

object RenderMode {
    const val NORMAL = 18
}
