/*
 * Renders a MapLibre map inside Compose and keeps its markers, zone polygon, route lines and
 * camera in step with the composable's parameters. The factory builds the MapView and loads the
 * style once. In the style callback it adds the empty GeoJSON sources, their line and fill layers,
 * the dot images and a SymbolManager with a drag listener. Only then does it publish map, style
 * and manager into remembered state. Each update pass does nothing until that state is set. After
 * that it reconciles symbols through syncMarker and syncLabeledMarker, and rebuilds zone vertices
 * only when their coordinates change. It pushes route GeoJSON or camera moves only when the value
 * differs from the last one applied. Pin and dot images are drawn onto Canvas bitmaps and
 * registered in the style under string ids.
 */
package com.jalrovik.icab.mobile.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import com.jalrovik.icab.mobile.R
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.mobile.ui.theme.IcabStatusRejected
import com.jalrovik.icab.mobile.ui.theme.IcabStatusValidated
import com.jalrovik.icab.shared.core.DEFAULT_LATITUDE
import com.jalrovik.icab.shared.core.DEFAULT_LONGITUDE
import com.jalrovik.icab.shared.core.DEFAULT_ZOOM
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.OnLocationCameraTransitionListener
import org.maplibre.android.location.engine.LocationEngineRequest
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.plugins.annotation.OnSymbolDragListener
import org.maplibre.android.plugins.annotation.Symbol
import org.maplibre.android.plugins.annotation.SymbolManager
import org.maplibre.android.plugins.annotation.SymbolOptions
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString

/**
 * Style loaded by setStyle; every custom source, layer and image below is added on top of it only
 * after it has finished loading.
 */
private const val OPENFREEMAP_STYLE = "https://tiles.openfreemap.org/styles/liberty"

/** Zoom niveau rue utilisé pour le centrage sur [cameraTarget]. */
private const val FOCUS_ZOOM = 16.0

/**
 * applyRoute finds the planned-route source through this id, and the layer reads from the same id,
 * so the two must stay paired.
 */
private const val ROUTE_SOURCE = "icab-route-source"
private const val ROUTE_LAYER = "icab-route-layer"
/**
 * Planned route width; the realised route layer uses ROUTE_LINE_WIDTH - 1f, i.e. 4 against 5, so
 * it reads as the thinner line.
 */
private const val ROUTE_LINE_WIDTH = 5f
/** Padding (px) autour de la polyligne lors du zoom « fit-route ». */
private const val ROUTE_BOUNDS_PADDING = 80

/**
 * Fill and line layers both read ZONE_SOURCE, so a single setGeoJson in applyZone redraws the
 * shaded area and its outline together.
 */
private const val ZONE_SOURCE = "icab-zone-source"
private const val ZONE_FILL_LAYER = "icab-zone-fill"
private const val ZONE_LINE_LAYER = "icab-zone-line"
/**
 * Image id registered at style load and referenced by every zone vertex symbol; the ids must match
 * or the vertices render without an icon.
 */
private const val ZONE_DOT_ICON = "icab-zone-dot"

/**
 * Converted with toArgb for the fill colour, the outline colour and the vertex dot bitmap, so all
 * three share one hue.
 */
private val ZONE_COLOR = ComposeColor(0xFF2563EB) // bleu.

/**
 * Source/layer de l'itinéraire RÉALISÉ par le chauffeur (breadcrumbs).
 * Tracé plus fin que l'itinéraire PLANIFIÉ (`ROUTE_LAYER`), dans sa propre couleur.
 */
private const val ACTUAL_ROUTE_SOURCE = "icab-actual-route-source"
private const val ACTUAL_ROUTE_LAYER = "icab-actual-route-layer"
private val ACTUAL_ROUTE_COLOR = ComposeColor(0xFFEA580C) // orange foncé.

// Clés d'images du style.
private const val DEPART_ICON = "icab-pin-depart"
/**
 * Base ids only: syncLabeledMarker appends "|" plus the label, so the style image actually used is
 * e.g. "icab-pin-arrivee|Arrivée".
 */
private const val ARRIVEE_ICON = "icab-pin-arrivee"
private const val DRIVER_ICON = "icab-pin-driver"
private const val CLIENT_ICON = "icab-pin-client"
/**
 * Registered as a plain dot bitmap at style load, not through labeledPinBitmap, so the user marker
 * carries its label as symbol text instead.
 */
private const val USER_ICON = "icab-dot-user"

// Sémantique des pins : départ = validated, arrivée = rejected, chauffeur = accent,
// client = violet.
private val CLIENT_PIN_COLOR = ComposeColor(0xFF7C3AED) // violet — client.

// Glyphes simples des pins départ (cercle) / arrivée (carré).
private val GLYPH_CIRCLE: (Canvas, Float, Float, Float, Int) -> Unit =
    { c, cx, cy, r, color -> c.drawCircle(cx, cy, r * 0.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }) }
/**
 * Glyph lambdas receive canvas, centre, inner radius and colour; both use half the radius, so the
 * circle's diameter and the square's side each equal the inner radius.
 */
private val GLYPH_SQUARE: (Canvas, Float, Float, Float, Int) -> Unit =
    { c, cx, cy, r, color -> c.drawRect(cx - r * 0.5f, cy - r * 0.5f, cx + r * 0.5f, cy + r * 0.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }) }

/** Zoom utilisé pour la position utilisateur. */
private const val USER_LOCATION_ZOOM = 17.0

/**
 * Carte MapLibre réutilisable (tuiles OpenFreeMap). Supporte :
 *  - marqueurs (départ / arrivée / chauffeur / client / position utilisateur),
 *  - dessin de zone par tap (avec icône distincte aux sommets + drag pour ajuster),
 *  - itinéraire routier (polyligne GeoJSON),
 *  - suivi de la position utilisateur par la caméra.
 */
@Composable
fun MapLibreMap(
    modifier: Modifier = Modifier,
    /** Active le composant de localisation de l'utilisateur. */
    showUserLocation: Boolean = false,
    /** Tap carte — retourne (lat, lng). */
    onMapClick: ((lat: Double, lng: Double) -> Unit)? = null,
    /** Drag d'un marqueur — (isDepart, lat, lng). isDepart=true si c'est le départ. */
    onMarkerDragEnd: ((isDepart: Boolean, lat: Double, lng: Double) -> Unit)? = null,
    /** Point de départ (lat, lng). */
    departure: Pair<Double, Double>? = null,
    /** Point d'arrivée (lat, lng). */
    arrival: Pair<Double, Double>? = null,
    /** Sommets de la zone dessinée. */
    zonePoints: List<Pair<Double, Double>> = emptyList(),
    /** Drag d'un sommet de zone (index, lat, lng). */
    onZoneVertexDragEnd: ((index: Int, lat: Double, lng: Double) -> Unit)? = null,
    /** Position du chauffeur. */
    driver: Pair<Double, Double>? = null,
    /** Position du client. */
    client: Pair<Double, Double>? = null,
    /** Position utilisateur connecté (point simple, label « Vous »). */
    user: Pair<Double, Double>? = null,
    /** Cible de centrage caméra avec zoom niveau rue. null = ne pas suivre. */
    cameraTarget: Pair<Double, Double>? = null,
    /** GeoJSON LineString de l'itinéraire routier à superposer. null = effacer. */
    routeGeoJson: String? = null,
    /** GeoJSON LineString du trajet RÉALISÉ à superposer (breadcrumbs chauffeur). null = effacer. */
    actualRouteGeoJson: String? = null,
    /** Libellés des marqueurs sur la carte. */
    departLabel: String = "Départ",
    arriveeLabel: String = "Arrivée",
    driverLabel: String = "Chauffeur",
    clientLabel: String = "Client",
) {
    // Holds the MapLibreMap handle, not the MapView; it stays null until getMapAsync and setStyle
    // have both completed, and update skips map work while it is null.
    val mapViewRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val styleRef = remember { mutableStateOf<Style?>(null) }
    val symbolManagerRef = remember { mutableStateOf<SymbolManager?>(null) }
    // Plain object, not Compose state: mutating its fields never triggers recomposition, and the
    // drag listener reads it to tell which symbol was dragged.
    val symbolRefs = remember { MarkerRefs() }
    // Guards enableUserLocation so it runs once; it stays true even if showUserLocation later
    // becomes false, so tracking is never switched off here.
    val userLocationActivated = remember { mutableStateOf(false) }
    // The last* values record what was last pushed to the map; update compares incoming parameters
    // against them to skip redundant camera moves and GeoJSON writes.
    val lastCameraTarget = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val lastRouteGeoJson = remember { mutableStateOf<String?>(null) }
    val lastActualRouteGeoJson = remember { mutableStateOf<String?>(null) }
    // Stores the serialized zone vertices, so zone rebuilding is keyed on content rather than on
    // list identity.
    val lastZoneKey = remember { mutableStateOf<String?>(null) }

    // factory runs once to build the view; update runs after it and again on every recomposition,
    // reading the refs that the async callbacks fill in.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            MapView(ctx).apply {
                // Lifecycle is driven by hand: created, started and resumed immediately, then torn
                // down in onRelease, not tied to the host activity's lifecycle.
                onCreate(null)
                onStart()
                onResume()
                // The map, and then the style, arrive asynchronously, so update calls before that
                // point find null refs and return without touching the map.
                getMapAsync { map ->
                    map.uiSettings.isLogoEnabled = false
                    map.uiSettings.isAttributionEnabled = false
                    // Centre par défaut : Niamey.
                    map.cameraPosition = CameraPosition.Builder()
                        .target(LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE))
                        .zoom(DEFAULT_ZOOM)
                        .build()

                    // Everything that needs a loaded style happens in this callback; layers added
                    // later draw above earlier ones, so the zone sits on top of both routes.
                    map.setStyle(OPENFREEMAP_STYLE) { style ->
                        if (onMapClick != null) {
                            // Listener is registered only if a callback was passed when the view
                            // was created; returning true marks the click as consumed.
                            map.addOnMapClickListener { latLng ->
                                onMapClick(latLng.latitude, latLng.longitude); true
                            }
                        }

                        // Source + layer itinéraire (vide au départ).
                        style.addSource(GeoJsonSource(ROUTE_SOURCE))
                        // Source starts without data; applyRoute fills it later, so the layer
                        // draws nothing until a route arrives.
                        style.addLayer(
                            LineLayer(ROUTE_LAYER, ROUTE_SOURCE).withProperties(
                                PropertyFactory.lineColor(IcabAccent.toArgb()),
                                PropertyFactory.lineWidth(ROUTE_LINE_WIDTH),
                                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            )
                        )

                        // Source + layer itinéraire RÉALISÉ, vide au départ.
                        style.addSource(GeoJsonSource(ACTUAL_ROUTE_SOURCE))
                        style.addLayer(
                            LineLayer(ACTUAL_ROUTE_LAYER, ACTUAL_ROUTE_SOURCE).withProperties(
                                PropertyFactory.lineColor(ACTUAL_ROUTE_COLOR.toArgb()),
                                PropertyFactory.lineWidth(ROUTE_LINE_WIDTH - 1f),
                                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            )
                        )

                        // Source + 2 layers zone (fill + line).
                        style.addSource(GeoJsonSource(ZONE_SOURCE))
                        // Fill at 0.18 opacity keeps the underlying streets readable inside the
                        // drawn zone.
                        style.addLayer(
                            FillLayer(ZONE_FILL_LAYER, ZONE_SOURCE).withProperties(
                                PropertyFactory.fillColor(ZONE_COLOR.toArgb()),
                                PropertyFactory.fillOpacity(0.18f),
                            )
                        )
                        style.addLayer(
                            LineLayer(ZONE_LINE_LAYER, ZONE_SOURCE).withProperties(
                                PropertyFactory.lineColor(ZONE_COLOR.toArgb()),
                                PropertyFactory.lineWidth(2.5f),
                                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            )
                        )

                        // Icônes image (rond avec anneau, drag-ready).
                        style.addImage(ZONE_DOT_ICON, dotBitmap(ctx, ZONE_COLOR.toArgb()))
                        // Dot images are registered eagerly here, whereas labelled pin images are
                        // added lazily in syncLabeledMarker the first time each label is seen.
                        style.addImage(USER_ICON, dotBitmap(ctx, IcabAccent.toArgb()))

                        // Needs the MapView, map and loaded style; allowing overlap and ignoring
                        // placement keeps every marker shown even when it collides with others or
                        // with style labels.
                        val symbolManager = SymbolManager(this@apply, map, style).apply {
                            iconAllowOverlap = true
                            iconIgnorePlacement = true
                            addDragListener(object : OnSymbolDragListener {
                                override fun onAnnotationDragStarted(annotation: Symbol) {}
                                override fun onAnnotationDrag(annotation: Symbol) {}
                                override fun onAnnotationDragFinished(annotation: Symbol) {
                                    // Zone vertices are checked first; the index in
                                    // symbolRefs.zone matches the index in zonePoints because the
                                    // vertex list is rebuilt in the same order.
                                    val zoneIdx = symbolRefs.zone.indexOfFirst { it.id == annotation.id }
                                    if (zoneIdx >= 0) {
                                        onZoneVertexDragEnd?.invoke(
                                            zoneIdx,
                                            annotation.latLng.latitude,
                                            annotation.latLng.longitude,
                                        )
                                        // Returns so a vertex drag is never also reported through
                                        // onMarkerDragEnd.
                                        return
                                    }
                                    // Any non-vertex drag that is not the departure is reported
                                    // with isDepart=false; driver, client and user symbols are
                                    // created non-draggable, so only departure or arrival reach
                                    // here.
                                    val isDepart = symbolRefs.depart?.id == annotation.id
                                    onMarkerDragEnd?.invoke(
                                        isDepart,
                                        annotation.latLng.latitude,
                                        annotation.latLng.longitude,
                                    )
                                }
                            })
                        }
                        // These are mutableStateOf values, so assigning them schedules a
                        // recomposition and update runs again, now with the map, style and manager
                        // available.
                        symbolManagerRef.value = symbolManager
                        mapViewRef.value = map
                        styleRef.value = style
                    }
                }
            }
        },
        update = { mapView ->
            val map = mapViewRef.value
            val style = styleRef.value
            val symbolManager = symbolManagerRef.value

            // 1) Position utilisateur.
            if (showUserLocation && !userLocationActivated.value && map != null && style != null) {
                // Requires both map and style because activation options are built from the loaded
                // style.
                enableUserLocation(mapView.context, map, style)
                userLocationActivated.value = true
            }

            // 2) Symboles — synchronisation répartie entre les marqueurs simples
            //    (user + zone) et les marqueurs « pin + label » (depart/arrivee/driver/client,
            //    chacun avec une couleur sémantique + glyphe identitaire).
            if (symbolManager != null && style != null) {
                val context = mapView.context
                // Départ : glyphe cercle.
                symbolRefs.depart = syncLabeledMarker(
                    context,
                    style,
                    symbolManager,
                    symbolRefs.depart,
                    departure,
                    DEPART_ICON,
                    colorArgb = IcabStatusValidated.toArgb(),
                    glyphRes = null,
                    simpleGlyph = GLYPH_CIRCLE,
                    label = departLabel,
                )
                // Arrivée : glyphe carré.
                symbolRefs.arrivee = syncLabeledMarker(
                    context, style, symbolManager, symbolRefs.arrivee,
                    arrival, ARRIVEE_ICON,
                    colorArgb = IcabStatusRejected.toArgb(),
                    glyphRes = null,
                    simpleGlyph = GLYPH_SQUARE,
                    label = arriveeLabel,
                )
                // Position chauffeur : pin accent avec icône voiture. Non déplaçable.
                symbolRefs.driver = syncLabeledMarker(
                    context, style, symbolManager, symbolRefs.driver,
                    driver, DRIVER_ICON,
                    colorArgb = IcabAccent.toArgb(),
                    glyphRes = R.drawable.ic_glyph_car,
                    simpleGlyph = null,
                    label = driverLabel,
                    draggable = false,
                )
                // Position client : violet, icône personne. Non déplaçable.
                symbolRefs.client = syncLabeledMarker(
                    context, style, symbolManager, symbolRefs.client,
                    client, CLIENT_ICON,
                    colorArgb = CLIENT_PIN_COLOR.toArgb(),
                    glyphRes = R.drawable.ic_glyph_person,
                    simpleGlyph = null,
                    label = clientLabel,
                    draggable = false,
                )
                // Position utilisateur (point simple)
                symbolRefs.user = syncMarker(
                    symbolManager, symbolRefs.user, user, USER_ICON, iconAnchor = "center", label = "Vous", draggable = false,
                )
                // Sommets de zone (anneau + drag)
                val zoneKey = zonePoints.joinToString(";") { "${it.first},${it.second}" }
                // Joined strings change with any change in count, order or coordinates, e.g.
                // "1.0,2.0;3.0,4.0"; an equal list yields an equal key and skips the rebuild.
                if (zoneKey != lastZoneKey.value) {
                    // Redraws the fill and outline geometry before the vertex symbols are rebuilt.
                    applyZone(style, zonePoints)
                    // Recréer les symboles de sommets — invariant simple : on supprime tout et on reconstruit.
                    symbolRefs.zone.forEach { symbolManager.delete(it) }
                    symbolRefs.zone.clear()
                    // Vertices are centre-anchored and draggable so a drag ends on the exact
                    // vertex position reported to onZoneVertexDragEnd.
                    zonePoints.forEach { (lat, lng) ->
                        val sym = symbolManager.create(
                            SymbolOptions()
                                .withLatLng(LatLng(lat, lng))
                                .withIconImage(ZONE_DOT_ICON)
                                .withIconAnchor("center")
                                .withIconSize(1f)
                                .withDraggable(true)
                        )
                        symbolRefs.zone.add(sym)
                    }
                    // Stored only after a rebuild, so the next pass with unchanged points does
                    // nothing.
                    lastZoneKey.value = zoneKey
                }
            }

            // 3) Caméra — animation vers la cible avec zoom niveau RUE.
            if (cameraTarget != null && cameraTarget != lastCameraTarget.value && map != null) {
                // Animates only for a new target; repeating the same pair does nothing, so the
                // user can pan freely. lastCameraTarget is not cleared on null, so going A, null,
                // A does not re-centre.
                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(cameraTarget.first, cameraTarget.second), FOCUS_ZOOM
                    )
                )
                lastCameraTarget.value = cameraTarget
            }

            // 4) Itinéraire planifié.
            if (routeGeoJson != lastRouteGeoJson.value && style != null) {
                // Only style is checked here, so map may still be null; applyRoute then updates
                // the line but skips the fit-to-bounds.
                applyRoute(map, style, routeGeoJson)
                lastRouteGeoJson.value = routeGeoJson
            }

            // 5) Itinéraire réalisé (breadcrumbs chauffeur).
            if (actualRouteGeoJson != lastActualRouteGeoJson.value && style != null) {
                // Same change detection as the planned route, but without any camera fit.
                applyLineOnly(style, ACTUAL_ROUTE_SOURCE, actualRouteGeoJson)
                lastActualRouteGeoJson.value = actualRouteGeoJson
            }
        },
        // Leaving the composition ends the view's life, so the map and its location tracking stop.
        onRelease = { mapView -> mapView.onPause(); mapView.onStop(); mapView.onDestroy() },
    )
}

/**
 * One handle per single marker plus an ordered list of vertex symbols; null means no symbol
 * currently exists for that marker.
 */
private class MarkerRefs {
    var depart: Symbol? = null
    var arrivee: Symbol? = null
    var driver: Symbol? = null
    var client: Symbol? = null
    var user: Symbol? = null
    val zone: MutableList<Symbol> = mutableListOf()
}

/** Symbol simple avec label texte optionnel (position utilisateur). */
private fun syncMarker(
    manager: SymbolManager,
    ref: Symbol?,
    point: Pair<Double, Double>?,
    iconId: String,
    iconAnchor: String = "bottom",
    label: String? = null,
    draggable: Boolean = true,
): Symbol? {
    // A null point removes the symbol and returns null so the caller clears its ref; the next
    // non-null point creates a fresh symbol.
    if (point == null) {
        if (ref != null) manager.delete(ref)
        return null
    }
    val target = LatLng(point.first, point.second)
    // Options are applied only on creation; later calls only move the symbol, so a new label, icon
    // or draggable flag does not reach an existing symbol.
    if (ref == null) {
        val opts = SymbolOptions()
            .withLatLng(target)
            .withIconImage(iconId)
            .withIconAnchor(iconAnchor)
            .withIconSize(1f)
            .withDraggable(draggable)
        if (label != null) {
            // The label is pushed further up for a bottom-anchored icon, which extends above the
            // point, than for a centre-anchored one such as the user dot (-1.6).
            val offsetY = if (iconAnchor == "bottom") -2.8f else -1.6f
            opts.withTextField(label)
                .withTextSize(11f)
                .withTextColor("#FFFFFF")
                .withTextHaloColor("#0F1115")
                .withTextHaloWidth(2f)
                .withTextAnchor("bottom")
                .withTextOffset(arrayOf(0f, offsetY))
        }
        return manager.create(opts)
    }
    // Exact double comparison; manager.update runs only when the coordinates actually differ.
    val changed = ref.latLng.latitude != target.latitude || ref.latLng.longitude != target.longitude
    if (changed) {
        ref.latLng = target
        manager.update(ref)
    }
    return ref
}

/**
 * Variante de [syncMarker] avec pin goutte + label dessiné au-dessus du pin :
 * enregistre l'image dans le style sous un id contenant le label (au premier appel).
 * Les appels suivants réutilisent l'image déjà enregistrée ; seuls le `latLng` et
 * l'image du symbole sont mis à jour si besoin.
 */
private fun syncLabeledMarker(
    context: Context,
    style: Style,
    manager: SymbolManager,
    ref: Symbol?,
    point: Pair<Double, Double>?,
    baseIconId: String,
    colorArgb: Int,
    glyphRes: Int?,
    simpleGlyph: ((Canvas, Float, Float, Float, Int) -> Unit)?,
    label: String?,
    draggable: Boolean = true,
): Symbol? {
    // Deleting the symbol leaves its style image registered, so reappearing later reuses the
    // cached bitmap.
    if (point == null) {
        if (ref != null) manager.delete(ref)
        return null
    }
    val target = LatLng(point.first, point.second)
    // Image avec label intégré — chaque label distinct génère sa propre image enregistrée.
    val imageId = "$baseIconId|${label ?: ""}"
    // Each id is drawn and registered at most once per style, so repeated recompositions do not
    // redraw bitmaps.
    if (style.getImage(imageId) == null) {
        style.addImage(imageId, labeledPinBitmap(context, colorArgb, glyphRes, simpleGlyph, label))
    }
    // Bottom anchor places the bottom of the bitmap, just below the pin tip, on the coordinate.
    if (ref == null) {
        return manager.create(
            SymbolOptions()
                .withLatLng(target)
                .withIconImage(imageId)
                .withIconAnchor("bottom")
                .withIconSize(1f)
                .withDraggable(draggable)
        )
    }
    // Both position and image are compared, and a single manager.update pushes whichever changed.
    var dirty = false
    if (ref.latLng.latitude != target.latitude || ref.latLng.longitude != target.longitude) {
        ref.latLng = target
        dirty = true
    }
    if (ref.iconImage != imageId) {
        ref.iconImage = imageId
        dirty = true
    }
    if (dirty) manager.update(ref)
    return ref
}

/**
 * 64 px square with three concentric circles: a translucent halo out to 28, a white disc of radius
 * 16 and a coloured core of 12, leaving a 4 px white ring.
 */
private fun dotBitmap(context: Context, color: Int): Bitmap {
    // Simple disque avec anneau (drag-ready). Pas besoin d'un pin goutte pour les points.
    val px = 64
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cx = px / 2f
    val cy = px / 2f
    val outerR = 28f
    val ringR = 16f
    val coreR = 12f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Halo subtil (alpha 0.2) — masque pas la carte.
    paint.color = (color and 0x00FFFFFF) or 0x33000000
    paint.style = Paint.Style.FILL
    canvas.drawCircle(cx, cy, outerR, paint)
    // Anneau blanc.
    paint.color = Color.WHITE
    paint.style = Paint.Style.FILL
    canvas.drawCircle(cx, cy, ringR, paint)
    // Cœur coloré.
    paint.color = color
    paint.style = Paint.Style.FILL
    canvas.drawCircle(cx, cy, coreR, paint)
    return bmp
}

/**
 * Builds GeoJSON by hand in [lng,lat] order. No points gives an empty collection, one or two give
 * an open LineString, and three or more a polygon whose ring repeats the first point, e.g. A,B,C
 * becomes [A,B,C,A].
 */
private fun applyZone(style: Style, points: List<Pair<Double, Double>>) {
    // Returns silently if the source is absent, leaving the previous zone drawn.
    val source = style.getSourceAs<GeoJsonSource>(ZONE_SOURCE) ?: return
    if (points.isEmpty()) {
        source.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
        return
    }
    val coords = points.joinToString(",") { (lat, lng) -> "[$lng,$lat]" }
    val geoJson = if (points.size >= 3) {
        // Polygone fermé.
        val closing = points.first().let { "[${it.second},${it.first}]" }
        """{"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[[${coords},${closing}]]}}"""
    } else {
        // LineString ouverte (moins de 3 points).
        """{"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":[$coords]}}"""
    }
    source.setGeoJson(geoJson)
}

/**
 * Empty or blank input clears the line; otherwise it parses a LineString, shows it and, when a map
 * is available, animates the camera to fit every vertex.
 */
private fun applyRoute(map: MapLibreMap?, style: Style, geoJson: String?) {
    val source = style.getSourceAs<GeoJsonSource>(ROUTE_SOURCE) ?: return
    if (geoJson.isNullOrBlank()) {
        source.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
        return
    }
    // If parsing fails the function returns early, so the previously displayed route stays on
    // screen.
    val line = runCatching { LineString.fromJson(geoJson) }.getOrNull() ?: return
    source.setGeoJson(line)
    // Fit-bounds sur les sommets de la polyligne pour que la route entière soit visible.
    val points = line.coordinates()
    // Bounds need at least two distinct points to span an area, hence the size check.
    if (map != null && points.size >= 2) {
        val bounds = LatLngBounds.Builder().apply {
            points.forEach { include(LatLng(it.latitude(), it.longitude())) }
        }.build()
        // Any exception from building the bounds update or animating is discarded, leaving the
        // camera where it was.
        runCatching {
            map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds, ROUTE_BOUNDS_PADDING),
            )
        }
    }
}

/**
 * Pin goutte sans label — anneau blanc + remplissage coloré + glyphe identitaire.
 */
private fun glyphPinBitmap(
    context: Context,
    colorArgb: Int,
    glyphRes: Int? = null,
    simpleGlyph: ((Canvas, Float, Float, Float, Int) -> Unit)? = null,
): Bitmap {
    // 96x120 px drop: circle centred at y 42 with radius 33, and a triangle from the tip at y 118
    // to chord points at x ±25.7, y 60.2.
    val w = 96
    val h = 120
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cx = w / 2f
    val cy = 42f
    val radius = 33f
    val ring = 7f
    val path = Path().apply {
        moveTo(cx, h - 2f)
        lineTo(cx - radius * 0.78f, cy + radius * 0.55f)
        lineTo(cx + radius * 0.78f, cy + radius * 0.55f)
        close()
        addCircle(cx, cy, radius, Path.Direction.CW)
    }
    val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = ring
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    // The white stroke is drawn first and the fill over it, so only the outer half of the 7 px
    // stroke (3.5 px) stays visible as a ring.
    canvas.drawPath(path, ringPaint)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorArgb; style = Paint.Style.FILL }
    canvas.drawPath(path, fillPaint)
    val innerR = radius * 0.6f
    canvas.drawCircle(cx, cy, innerR, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL })
    when {
        glyphRes != null -> {
            // mutate keeps the tint from altering the shared drawable state used elsewhere; a
            // missing resource throws on !!.
            val drawable = ContextCompat.getDrawable(context, glyphRes)!!.mutate()
            DrawableCompat.setTint(drawable, colorArgb)
            // Glyph size is 1.7 times the inner white disc radius: 33 × 0.6 = 19.8, then 19.8 ×
            // 1.7 = 33.66, truncated to 33 px.
            val sz = (innerR * 1.7f).toInt()
            val db = drawable.toBitmap(sz, sz)
            val half = sz / 2f
            canvas.drawBitmap(db, cx - half, cy - half, null)
        }
        simpleGlyph != null -> simpleGlyph(canvas, cx, cy, innerR, colorArgb)
    }
    return bmp
}

/**
 * Variante du pin goutte qui dessine le label dans une pastille au-dessus du pin.
 * La taille du bitmap dépend du label ; l'anchor "bottom" du Symbol pose la pointe
 * du pin sur la position.
 */
private fun labeledPinBitmap(
    context: Context,
    colorArgb: Int,
    glyphRes: Int? = null,
    simpleGlyph: ((Canvas, Float, Float, Float, Int) -> Unit)? = null,
    label: String? = null,
): Bitmap {
    // Pin goutte (anneau blanc, cœur coloré).
    val density = context.resources.displayMetrics.density
    // Sizes are in dp scaled by screen density; at density 2 the pin is 72×92 px with a radius of
    // 72 × 0.36 = 25.92 px.
    val w = dpToPx(density, 36f)
    val h = dpToPx(density, 46f)
    val radius = w * 0.36f
    val ringStroke = dpToPx(density, 2.5f)
    val labelPadding = dpToPx(density, 7f)
    val labelPaddingV = dpToPx(density, 4f)
    val labelGap = dpToPx(density, 3f)

    // A null or blank label means no pill is drawn: labelW, labelH and labelOffset are all 0, so
    // the bitmap is just the pin plus margins.
    val labelText = label?.takeIf { it.isNotBlank() }
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#0F1115")
        textSize = dpToPx(density, 12f)
        typeface = Typeface.DEFAULT_BOLD
    }
    val fm = labelPaint.fontMetrics
    val labelTextWidth = labelText?.let { labelPaint.measureText(it) } ?: 0f
    val labelW = if (labelText != null) labelTextWidth + labelPadding * 2 else 0f
    // Pill height is the font's ascent-to-descent span plus vertical padding on both sides.
    val labelH = if (labelText != null) (fm.descent - fm.ascent) + labelPaddingV * 2 else 0f
    // Everything belonging to the pin is shifted down by the pill height plus the gap so the two
    // never overlap.
    val labelOffset = if (labelText != null) labelH + labelGap else 0f

    // Width fits the wider of pin and pill plus 2 dp; coerceAtLeast(1) keeps createBitmap from
    // receiving a zero size.
    val totalW = (maxOf(w, labelW) + dpToPx(density, 2f)).toInt().coerceAtLeast(1)
    val totalH = (h + labelOffset + dpToPx(density, 2f)).toInt().coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cx = totalW / 2f
    // Circle centre sits below the label offset by its radius plus a 2 dp top margin.
    val circleCy = labelOffset + radius + dpToPx(density, 2f)

    if (labelText != null) {
        // Pastille blanche + bordure colorée, centrée au-dessus du pin.
        val pillLeft = cx - labelW / 2f
        val pillTop = dpToPx(density, 1f)
        val pillBottom = pillTop + labelH
        val pillRect = RectF(pillLeft, pillTop, pillLeft + labelW, pillBottom)
        val corner = dpToPx(density, 5f)
        val pillFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        canvas.drawRoundRect(pillRect, corner, corner, pillFill)
        val pillBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorArgb; style = Paint.Style.STROKE; strokeWidth = dpToPx(density, 1.5f)
        }
        canvas.drawRoundRect(pillRect, corner, corner, pillBorder)
        // Ascent is negative, so pillTop + padding - ascent puts the text's top exactly at the
        // padding line; the x offset centres the measured width.
        canvas.drawText(labelText, cx - labelTextWidth / 2f, pillTop + labelPaddingV - fm.ascent, labelPaint)
    }

    // The tip stops 2 dp above the bitmap's bottom, so with bottom anchoring it sits 2 dp above
    // the coordinate.
    val pointY = totalH - dpToPx(density, 2f)
    val outline = Path().apply {
        moveTo(cx, pointY)
        lineTo(cx - radius * 0.78f, circleCy + radius * 0.55f)
        lineTo(cx + radius * 0.78f, circleCy + radius * 0.55f)
        close()
        addCircle(cx, circleCy, radius, Path.Direction.CW)
    }

    val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = ringStroke
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    // As in glyphPinBitmap, the ring stroke goes first and the fill covers its inner half, leaving
    // a white edge of half ringStroke.
    canvas.drawPath(outline, ringPaint)

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorArgb; style = Paint.Style.FILL }
    canvas.drawPath(outline, fillPaint)

    val innerR = radius * 0.6f
    canvas.drawCircle(cx, circleCy, innerR,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL })

    when {
        glyphRes != null -> {
            val drawable = ContextCompat.getDrawable(context, glyphRes)!!.mutate()
            DrawableCompat.setTint(drawable, colorArgb)
            // coerceAtLeast(1) avoids a zero-sized toBitmap call on very small densities.
            val sz = (innerR * 1.7f).toInt().coerceAtLeast(1)
            val db = drawable.toBitmap(sz, sz)
            val half = sz / 2f
            canvas.drawBitmap(db, cx - half, circleCy - half, null)
        }
        simpleGlyph != null -> simpleGlyph(canvas, cx, circleCy, innerR, colorArgb)
    }
    return bmp
}

/**
 * Converts dp to px by multiplying with the display density, e.g. 12 dp at density 3 gives 36 px.
 */
private fun dpToPx(density: Float, dp: Float): Float = dp * density

/**
 * Same clear-or-parse logic as applyRoute, without the camera fit; a parse failure keeps the
 * previous line shown.
 */
private fun applyLineOnly(style: Style, sourceId: String, geoJson: String?) {
    val source = style.getSourceAs<GeoJsonSource>(sourceId) ?: return
    if (geoJson.isNullOrBlank()) {
        source.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
        return
    }
    val line = runCatching { LineString.fromJson(geoJson) }.getOrNull() ?: return
    source.setGeoJson(line)
}

/**
 * Active le LocationComponent (puck + caméra qui suit l'utilisateur), puis zoome
 * au niveau rue une fois la transition caméra terminée.
 */
private fun enableUserLocation(context: Context, map: MapLibreMap, style: Style) {
    // Requests updates every 1000 ms at high accuracy, at most every 500 ms, then enables the
    // component and switches the camera to follow it.
    val locationComponent = map.locationComponent
    locationComponent.activateLocationComponent(
        LocationComponentActivationOptions.builder(context, style)
            .locationEngineRequest(
                LocationEngineRequest.Builder(1000L)
                    .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                    .setFastestInterval(500L)
                    .build()
            )
            .build()
    )
    // Enabling must follow activation, since the component has no style or engine before
    // activateLocationComponent.
    locationComponent.isLocationComponentEnabled = true
    locationComponent.renderMode = RenderMode.NORMAL
    // TRACKING keeps the camera on the user; only a finished transition triggers the zoom to 17,
    // and a cancelled one leaves the zoom unchanged.
    locationComponent.setCameraMode(CameraMode.TRACKING, object : OnLocationCameraTransitionListener {
        override fun onLocationCameraTransitionFinished(cameraMode: Int) {
            // Une fois la caméra en suivi, zoom niveau rue sur l'utilisateur.
            locationComponent.zoomWhileTracking(USER_LOCATION_ZOOM)
        }
        override fun onLocationCameraTransitionCanceled(cameraMode: Int) {}
    })
}
