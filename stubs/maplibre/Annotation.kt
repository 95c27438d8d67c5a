/* Stand-in for MapLibre's annotation plugin: symbols and their drags (see MapLibre.kt). */
package org.maplibre.android.plugins.annotation

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * Symbols keep only their position, icon, text and draggability: the other SymbolOptions setters
 * drop their value, which MapLibre's plugin applies, and update only redraws the view that
 * SymbolManager registers itself with.
 */
class Symbol internal constructor(val id: Long, var latLng: LatLng, var iconImage: String?, val isDraggable: Boolean, val textField: String?)

class SymbolOptions {
    private var latLng: LatLng? = null
    private var iconImage: String? = null
    private var draggable = false
    private var textField: String? = null

    fun withLatLng(latLng: LatLng) = apply { this.latLng = latLng }
    fun withIconImage(image: String) = apply { iconImage = image }
    fun withIconAnchor(anchor: String) = this
    fun withIconSize(size: Float) = this
    fun withDraggable(draggable: Boolean) = apply { this.draggable = draggable }
    fun withTextField(text: String) = apply { textField = text }
    fun withTextSize(size: Float) = this
    fun withTextColor(color: String) = this
    fun withTextHaloColor(color: String) = this
    fun withTextHaloWidth(width: Float) = this
    fun withTextAnchor(anchor: String) = this
    fun withTextOffset(offset: Array<Float>) = this

    internal fun build(id: Long) = Symbol(id, latLng!!, iconImage, draggable, textField)
}

interface OnSymbolDragListener {
    fun onAnnotationDragStarted(annotation: Symbol)
    fun onAnnotationDrag(annotation: Symbol)
    fun onAnnotationDragFinished(annotation: Symbol)
}

class SymbolManager(private val mapView: MapView, map: MapLibreMap, style: Style) {
    private val dragListeners = mutableListOf<OnSymbolDragListener>()
    private var nextId = 0L
    internal val symbols = mutableListOf<Symbol>()
    var iconAllowOverlap = false
    var iconIgnorePlacement = false

    init {
        mapView.symbolManager = this
    }

    fun addDragListener(listener: OnSymbolDragListener) { dragListeners.add(listener) }

    fun create(options: SymbolOptions): Symbol = options.build(nextId++).also { symbols.add(it); mapView.invalidate() }
    fun update(symbol: Symbol) = mapView.invalidate()
    fun delete(symbol: Symbol) { symbols.remove(symbol); mapView.invalidate() }

    internal fun dragStarted(symbol: Symbol) = dragListeners.forEach { it.onAnnotationDragStarted(symbol) }
    internal fun dragged(symbol: Symbol) = dragListeners.forEach { it.onAnnotationDrag(symbol) }
    internal fun dragFinished(symbol: Symbol) = dragListeners.forEach { it.onAnnotationDragFinished(symbol) }
}
