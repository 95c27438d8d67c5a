/*
 * Lets the user choose the places for a booking, either a departure and an arrival or, when the
 * draft service's category is "LOCATION", the vertices of a zone polygon. The first composable
 * reads the BookingViewModel state and keeps local UI state: the targeted field, the search text
 * and the last picked point. It wraps view-model calls in callbacks, works out the map coordinates
 * for the active mode and passes both to the content composable. The content composable lays out
 * the header, map, fields or zone hint, the search field and results, any error and the next
 * button.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import android.Manifest
import android.content.pm.PackageManager

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import com.jalrovik.icab.mobile.R
import com.jalrovik.icab.mobile.ui.components.BottomNavBar
import com.jalrovik.icab.mobile.ui.components.BottomTab
import com.jalrovik.icab.mobile.ui.components.MapLibreMap
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.mobile.ui.theme.IcabStatusRejected
import com.jalrovik.icab.mobile.ui.theme.IcabStatusValidated
import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.presentation.booking.BookingUiState
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel

import kotlinx.coroutines.delay

import org.koin.compose.koinInject

/**
 * Écran de sélection des lieux du parcours de réservation.
 *
 * Deux modes : un trajet **classique** (point de départ + destination) et une
 * **location** (l'utilisateur construit une zone — polygone — en touchant la
 * carte). Une recherche textuelle permet aussi de choisir un lieu.
 */
@Composable
fun LieuxSelectionScreen(
    onContinue: () -> Unit,
    onBack: () -> Unit,
    viewModel: BookingViewModel = koinInject(),
) {
    // Each new state emission recomposes this function, so every value derived below is recomputed
    // from the latest draft.
    val state by viewModel.state.collectAsState()
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    // Onglet de la barre de navigation, Accueil par défaut.
    var navTab by remember { mutableStateOf(BottomTab.Home) }
    // Champ ciblé : « départ » ou « arrivée » (inutilisé en mode périmètre).
    var target by remember { mutableStateOf(LieuTarget.DEPART) }
    // When the draft has no service, the safe call yields null, which is not equal to "LOCATION",
    // so the screen stays in trip mode.
    val isPerimetre = state.draft.service?.categorie == "LOCATION"
    // onMapTap is remembered once with no keys, so it reads the mode through this State holder;
    // reading isPerimetre directly would freeze the value from the first composition.
    val isPerimetreState = rememberUpdatedState(isPerimetre)
    var query by remember { mutableStateOf("") }
    // Marqueur posé après une sélection dans les résultats.
    var selectedPoint by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Permission de localisation (précise ou approximative), lue une seule fois.
    val hasFineLocation = remember {
        // This remember has no key, so it checks once per entry into composition; a permission
        // granted while the screen is shown takes effect only after the screen leaves and
        // re-enters composition. Either fine or coarse location is enough.
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    // Saisie différée : lance la recherche 400 ms après la dernière frappe
    // (3 caractères minimum).
    LaunchedEffect(query) {
        // Each change of query cancels the running effect, including its delay. Typing "gar" then
        // "gare" within 400 ms therefore sends a single search, for "gare". After trimming, "  ab
        // " has length 2 and sends nothing.
        val q = query.trim()
        if (q.length >= 3) {
            delay(400)
            viewModel.searchPlaces(q)
        }
    }

    // The lambda is built once and captures the first viewModel. target is a delegated state
    // variable, so it is read and written through its State object at call time and always sees
    // the current field.
    val onMapTap: (Double, Double) -> Unit = remember {
        { lat, lon ->
            if (isPerimetreState.value) {
                // Mode périmètre : le toucher ajoute un sommet au polygone.
                viewModel.addZonePoint(lat, lon)
            } else {
                // Mode trajet : le toucher nomme le champ ciblé puis bascule sur
                // l'arrivée pour enchaîner les deux points.
                val cibleDepart = target == LieuTarget.DEPART
                // Only a tap that targets the departure moves the focus. While ARRIVEE is
                // targeted, later taps keep sending new coordinates for the arrival.
                viewModel.reverseGeocode(lat, lon, cibleDepart)
                if (cibleDepart) target = LieuTarget.ARRIVEE
            }
        }
    }

    // Géocodage inverse d'un point vers le champ départ (dep = true) ou arrivée.
    val onReverseGeocode: (Boolean, Double, Double) -> Unit = remember {
        { dep, lat, lon ->
            viewModel.reverseGeocode(lat, lon, dep)
        }
    }

    // The vertex index comes straight from the map's drag callback and is passed to
    // updateZonePoint unchanged.
    val onZonePointUpdate: (Int, Double, Double) -> Unit = remember {
        { i, lat, lon ->
            viewModel.updateZonePoint(i, lat, lon)
        }
    }

    // Unlike onMapTap, this lambda captures isPerimetre directly, so it is keyed on the mode and
    // is rebuilt when the mode changes.
    val onLieuPicked: (Lieu) -> Unit = remember(isPerimetre, viewModel) {
        { lieu ->
            val lat = lieu.latitude
            // Either coordinate may be null. The marker then keeps its previous position, but in
            // trip mode the place is still stored.
            val lon = lieu.longitude
            if (isPerimetre) {
                // Mode périmètre : la sélection place le marqueur sans
                // modifier le polygone.
                if (lat != null && lon != null) selectedPoint = lat to lon
                // Clearing the query restarts the search effect, but an empty string is under 3
                // characters, so no search is sent.
                query = ""
            } else {
                val cibleDepart = target == LieuTarget.DEPART
                // The same selection rule as a map tap: fill the targeted field, then move from
                // the departure to the arrival.
                if (cibleDepart) viewModel.setDepart(lieu) else viewModel.setArrivee(lieu)
                if (lat != null && lon != null) selectedPoint = lat to lon
                query = ""
                if (cibleDepart) target = LieuTarget.ARRIVEE
            }
        }
    }

    // Coordonnées de la carte, selon le mode actif. En périmètre : les
    // sommets du polygone ; en trajet : les deux points A → B.
    val mapPoints: List<Pair<Double, Double>> =
        if (isPerimetre) state.draft.zonePoints.mapNotNull { z ->
            z.latitude?.let { lat -> z.longitude?.let { lon -> lat to lon } }
        } else emptyList()
    // return@let null leaves only the let lambda, so a place missing either coordinate gives no
    // marker. In perimeter mode both points are always null.
    val departPoint = if (isPerimetre) null else state.draft.lieuDepart?.let {
        val lat = it.latitude ?: return@let null
        val lon = it.longitude ?: return@let null
        lat to lon
    }
    val arriveePoint = if (isPerimetre) null else state.draft.lieuArrivee?.let {
        val lat = it.latitude ?: return@let null
        val lon = it.longitude ?: return@let null
        lat to lon
    }

    // Picking a tab only updates navTab, which is passed back to the bar; this screen does no
    // navigation on it.
    Scaffold(
        // Barre de navigation globale.
        bottomBar = {
            BottomNavBar(
                navTab,
                { navTab = it },
                false,
            )
        },
        containerColor = colors.background,
    ) { innerPadding ->

    LieuxSelectionScreenContent(
        innerPadding = innerPadding,
        colors = colors,
        onBack = onBack,
        isPerimetre = isPerimetre,
        hasFineLocation = hasFineLocation,
        onMapTap = onMapTap,
        onReverseGeocode = onReverseGeocode,
        departPoint = departPoint,
        arriveePoint = arriveePoint,
        mapPoints = mapPoints,
        onZonePointUpdate = onZonePointUpdate,
        selectedPoint = selectedPoint,
        query = query,
        onQueryChange = { query = it },
        state = state,
        onLieuPicked = onLieuPicked,
        target = target,
        onTargetChange = { target = it },
        onContinue = onContinue,
        model = viewModel,
    )
    }
}

/**
 * One search result as a row: the whole row is clickable, the name takes one line and an address
 * line follows when there is one.
 */
@Composable
internal fun ResultRow(lieu: Lieu, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.LocationOn,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = IcabAccent,
        )
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the text column the width left after the icon and spacer, so long text
        // ends in an ellipsis rather than running past the row.
        Column(Modifier.weight(1f)) {
            Text(
                lieu.nom,
                style = MaterialTheme.typography.titleSmall,
                color = colors.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When the address is null, the row shows the name alone.
            lieu.adresse?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A departure or arrival field drawn as a card. When active, it has a 2 dp border in its dot
 * colour; otherwise a 1 dp outline.
 */
@Composable
private fun LieuRow(
    label: String,
    value: Lieu?,
    active: Boolean,
    dotColor: Color,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .border(
                BorderStroke(
                    if (active) 2.dp else 1.dp,
                    if (active) dotColor else colors.outline,
                ),
                MaterialTheme.shapes.medium,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.FiberManualRecord,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = dotColor,
        )
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
            // Without a chosen place, the placeholder appears in the muted colour to set it apart
            // from a real place name.
            Text(
                value?.nom ?: "Touchez la carte ou recherchez",
                style = MaterialTheme.typography.titleMedium,
                color = if (value != null) colors.onBackground else colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            value?.adresse?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** A search result, highlighted when it is the place already chosen. */
@Composable
internal fun LieuSearchResultRow(lieu: Lieu, isSelected: Boolean, colors: ColorScheme, onClick: () -> Unit) {
    // The background sits behind the row's own padding, so the highlight covers the full row.
    Box(Modifier.background(if (isSelected) colors.surfaceVariant else Color.Transparent)) { ResultRow(lieu, onClick) }
}

/**
 * Body of the places screen: the map, then the departure and arrival fields (or the zone being
 * drawn), the place search and its results, and the button to go on.
 */
@Composable
internal fun LieuxSelectionScreenContent(
    innerPadding: PaddingValues,
    colors: ColorScheme,
    onBack: () -> Unit,
    isPerimetre: Boolean,
    hasFineLocation: Boolean,
    onMapTap: (Double, Double) -> Unit,
    onReverseGeocode: (Boolean, Double, Double) -> Unit,
    departPoint: Pair<Double, Double>?,
    arriveePoint: Pair<Double, Double>?,
    mapPoints: List<Pair<Double, Double>>,
    onZonePointUpdate: (Int, Double, Double) -> Unit,
    selectedPoint: Pair<Double, Double>?,
    query: String,
    onQueryChange: (String) -> Unit,
    state: BookingUiState,
    onLieuPicked: (Lieu) -> Unit,
    target: LieuTarget,
    onTargetChange: (LieuTarget) -> Unit,
    onContinue: () -> Unit,
    model: BookingViewModel,
) {
    // The holder keeps the same identity across recompositions while its value follows the newest
    // state. It is passed below in place of the plain snapshot.
    val stateDelegate = rememberUpdatedState(state)
    // Inside verticalScroll, children get unbounded height, so the map needs an explicit height.
    Column(Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon(colors)() }
            Text(
                if (isPerimetre) "Zone d'utilisation" else stringResource(R.string.locations_title),
                style = MaterialTheme.typography.titleLarge,
                color = colors.onBackground,
            )
        }
        // In perimeter mode departure and arrival are null and zonePoints is filled; in trip mode
        // zonePoints is empty. selectedPoint is passed as cameraTarget, so a search pick sets it.
        MapLibreMap(
            modifier = Modifier.fillMaxWidth().height(260.dp),
            showUserLocation = hasFineLocation,
            onMapClick = onMapTap,
            onMarkerDragEnd = onReverseGeocode,
            departure = departPoint,
            arrival = arriveePoint,
            zonePoints = mapPoints,
            onZoneVertexDragEnd = onZonePointUpdate,
            cameraTarget = selectedPoint,
        )
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (isPerimetre) {
                // The count is mapPoints.size, which leaves out zone points that lack a
                // coordinate. It can therefore be lower than the number of points in the draft.
                Text("Touchez la carte pour placer les sommets de la zone (${mapPoints.size} point(s), 3 au moins).", color = colors.onSurfaceVariant)
                // The button only appears when at least one vertex is shown, so with an empty zone
                // there is nothing to remove.
                if (mapPoints.isNotEmpty()) TextButton(onClick = { model.removeLastZonePoint() }) { Text("Retirer le dernier point") }
            } else {
                // A tap on a field only changes the target. The next map tap or search pick is
                // what fills it.
                LieuRow(stringResource(R.string.locations_departure), state.draft.lieuDepart, target == LieuTarget.DEPART, IcabStatusValidated) {
                    onTargetChange(LieuTarget.DEPART)
                }
                LieuRow(stringResource(R.string.locations_arrival), state.draft.lieuArrivee, target == LieuTarget.ARRIVEE, IcabStatusRejected) {
                    onTargetChange(LieuTarget.ARRIVEE)
                }
            }
            // Each keystroke updates query in the parent, which restarts the debounced search
            // there.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Rechercher un lieu") },
                singleLine = true,
            )
            // The results read the latest state through stateDelegate. A pick goes through
            // onLieuPicked, which sets the field or the marker.
            LieuxSelectionContent(stateDelegate, onLieuPicked, colors).Content()
            // The error message appears under the results whenever state.error is not null.
            state.error?.let { Text(it.userMessage, color = colors.error) }
            // The button is always enabled here, and pressing it calls onContinue directly.
            Button(onClick = onContinue, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text(stringResource(R.string.action_next))
                ValidateIcon(colors)()
            }
        }
    }
}
