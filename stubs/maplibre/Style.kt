/* Stand-in for MapLibre's runtime styling: sources, layers and their properties (see MapLibre.kt). */
package org.maplibre.android.style.sources

import org.maplibre.geojson.Geometry

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    var geoJson: String? = null
        private set

    fun setGeoJson(json: String) { geoJson = json }
    fun setGeoJson(geometry: Geometry) { geoJson = geometry.toJson() }
}
