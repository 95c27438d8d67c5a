/*
 * Stand-in for the MapLibre Android SDK, whose native renderer does not run under Robolectric: the
 * members the app calls, over a plain view. It draws no tiles and fetches nothing; it keeps the
 * camera, the sources, layers, images and symbols, turns a tap on the view into a map click at the
 * position the camera gives that point, and a drag of a draggable symbol into the symbol drag
 * listener's calls. org.maplibre.geojson stays the real library.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        @JvmStatic
        fun getInstance(context: Context, apiKey: String?, tileServer: WellKnownTileServer): MapLibre = instance
    }
}

enum class WellKnownTileServer { MapLibre }
