/* Stand-in for MapLibre's location engine request and modes (see MapLibre.kt). */
package org.maplibre.android.location.engine

class LocationEngineRequest private constructor(val interval: Long) {
    class Builder(private val interval: Long) {
        fun setPriority(priority: Int): Builder = this
        fun setFastestInterval(interval: Long): Builder = this
        fun build() = LocationEngineRequest(interval)
    }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 0
    }
}
