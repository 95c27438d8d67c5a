/* Stand-in for MapLibre's location component; this host has no location to show (see MapLibre.kt). */
package org.maplibre.android.location

import android.content.Context
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.location.engine.LocationEngineRequest
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/**
 * Activation only sets a flag and no location is shown, and setCameraMode calls the listener's
 * finished method at once without moving the camera to a location.
 */
interface OnLocationCameraTransitionListener {
    fun onLocationCameraTransitionFinished(cameraMode: Int)
    fun onLocationCameraTransitionCanceled(cameraMode: Int)
}

class LocationComponentActivationOptions private constructor() {
    class Builder internal constructor() {
        fun locationEngineRequest(request: LocationEngineRequest): Builder = this
        fun build() = LocationComponentActivationOptions()
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder()
    }
}

class LocationComponent internal constructor(private val map: MapLibreMap) {
    var isLocationComponentEnabled = false
    var renderMode = 0
    var isActivated = false
        private set

    fun activateLocationComponent(options: LocationComponentActivationOptions) { isActivated = true }

    fun setCameraMode(cameraMode: Int, listener: OnLocationCameraTransitionListener) =
        listener.onLocationCameraTransitionFinished(cameraMode)

    fun zoomWhileTracking(zoom: Double) {
        map.cameraPosition = CameraPosition(map.cameraPosition.target, zoom)
    }
}
