/* Stand-in for MapLibre's map view, map and style (see MapLibre.kt). */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.LocationComponent
import org.maplibre.android.plugins.annotation.Symbol
import org.maplibre.android.plugins.annotation.SymbolManager
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow

/**
 * A plain view stands in for the rendered map: it draws symbols as dots over a flat fill. It turns
 * touches into positions through the map's camera and Projection, then hands taps to the map's
 * click listeners and symbol drags to the SymbolManager.
 */
fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** A plain view: a flat background with the symbols drawn as dots; taps and drags go to the map. */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pressed: Symbol? = null
    private var dragged: Symbol? = null
    private var down = PointF()
    internal var symbolManager: SymbolManager? = null

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE4))
    }

    /**
     * These lifecycle calls do nothing here, while MapLibre starts, pauses and frees its renderer
     * with them.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        symbolManager?.symbols?.forEach {
            val p = map.projection.toScreenLocation(it.latLng)
            paint.color = if (it.isDraggable) Color.rgb(0x25, 0x63, 0xEB) else Color.rgb(0x1E, 0x27, 0x61)
            canvas.drawCircle(p.x, p.y, 12f, paint)
        }
    }

    /**
     * Only taps and symbol drags are handled, so the map itself cannot be panned or zoomed by
     * gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val point = map.projection.fromScreenLocation(PointF(event.x, event.y))
        when (event.actionMasked) {
            // A press on a draggable symbol may become its drag; without a move it stays a click.
            MotionEvent.ACTION_DOWN -> {
                down = PointF(event.x, event.y)
                pressed = symbolManager?.symbols?.lastOrNull { symbol ->
                    symbol.isDraggable && map.projection.toScreenLocation(symbol.latLng).let { hypot(it.x - event.x, it.y - event.y) < 24f }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val symbol = pressed ?: return true
                if (dragged == null && hypot(event.x - down.x, event.y - down.y) > 8f) {
                    dragged = symbol
                    symbolManager?.dragStarted(symbol)
                }
                dragged?.let { it.latLng = point; symbolManager?.dragged(it); invalidate() }
            }
            MotionEvent.ACTION_UP -> {
                val symbol = dragged
                dragged = null
                pressed = null
                if (symbol != null) {
                    symbol.latLng = point
                    symbolManager?.dragFinished(symbol)
                    invalidate()
                } else {
                    map.click(point)
                }
            }
        }
        return true
    }
}

class UiSettings {
    var isLogoEnabled = true
    var isAttributionEnabled = true
}

/** Converts between positions and the view's pixels, from the camera (256 px tiles). */
class Projection internal constructor(private val map: MapLibreMap, private val view: MapView) {
    /**
     * A linear scale around the camera target, with latitude scaled by the cosine of the target's
     * latitude, not MapLibre's Web Mercator, so points far from the centre fall elsewhere.
     */
    private fun pixelsPerDegree() = 256 * 2.0.pow(map.cameraPosition.zoom) / 360

    fun toScreenLocation(latLng: LatLng): PointF {
        val target = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val scale = pixelsPerDegree()
        return PointF(
            (view.width / 2 + (latLng.longitude - target.longitude) * scale).toFloat(),
            (view.height / 2 - (latLng.latitude - target.latitude) * scale / cos(Math.toRadians(target.latitude))).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val target = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val scale = pixelsPerDegree()
        return LatLng(
            target.latitude - (point.y - view.height / 2) / scale * cos(Math.toRadians(target.latitude)),
            target.longitude + (point.x - view.width / 2) / scale,
        )
    }
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    private val clickListeners = mutableListOf<OnMapClickListener>()
    val uiSettings = UiSettings()
    val locationComponent = LocationComponent(this)
    val projection = Projection(this, view)
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        set(value) { field = value; view.invalidate() }

    /** The style loads at once: this stand-in fetches nothing. */
    fun setStyle(uri: String, callback: Style.OnStyleLoaded) = callback.onStyleLoaded(Style(uri))

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners.add(listener) }

    /**
     * Jumps to the new position at once, where MapLibre animates the move.
     */
    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.positionFor(cameraPosition, view.width, view.height)
    }

    internal fun click(point: LatLng) {
        clickListeners.firstOrNull { it.onMapClick(point) }
    }
}

class Style internal constructor(val uri: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    private val sources = mutableMapOf<String, Source>()
    private val layers = mutableListOf<Layer>()
    private val images = mutableMapOf<String, Bitmap>()

    fun addSource(source: Source) { sources[source.id] = source }
    fun addLayer(layer: Layer) { layers.add(layer) }
    fun addImage(name: String, bitmap: Bitmap) { images[name] = bitmap }
    fun getImage(name: String): Bitmap? = images[name]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?
}
