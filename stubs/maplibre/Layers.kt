/* Stand-in for MapLibre's style layers (see MapLibre.kt). */
package org.maplibre.android.style.layers

/**
 * Layers only collect their properties in a map, and colours stay the Int passed in, where
 * MapLibre turns them into an rgba string.
 */
class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String) {
    val properties = mutableMapOf<String, Any?>()
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>): LineLayer = apply { values.forEach { properties[it.name] = it.value } }
}

class FillLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>): FillLayer = apply { values.forEach { properties[it.name] = it.value } }
}

object Property {
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
}

object PropertyFactory {
    fun lineColor(color: Int) = PropertyValue("line-color", color)
    fun lineWidth(width: Float) = PropertyValue("line-width", width)
    fun lineCap(cap: String) = PropertyValue("line-cap", cap)
    fun lineJoin(join: String) = PropertyValue("line-join", join)
    fun fillColor(color: Int) = PropertyValue("fill-color", color)
    fun fillOpacity(opacity: Float) = PropertyValue("fill-opacity", opacity)
}
