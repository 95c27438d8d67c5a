package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.R
import com.jalrovik.icab.mobile.ui.components.MapLibreMap
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.point
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel
import org.koin.compose.koinInject
import java.util.Locale

/** Récapitulatif du trajet : les deux lieux, l'itinéraire calculé et sa distance (ou la zone d'une location). */
@Composable
fun SummaryScreen(onConfirm: () -> Unit, onBack: () -> Unit, viewModel: BookingViewModel = koinInject()) {
    val colors = MaterialTheme.colorScheme
    val state by viewModel.state.collectAsState()
    val draft = state.draft
    LaunchedEffect(draft.lieuDepart, draft.lieuArrivee) { viewModel.computeRoute() }

    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { SummaryBackIcon(colors)() }
            Text(stringResource(R.string.summary_title), style = MaterialTheme.typography.titleLarge)
        }
        MapLibreMap(
            modifier = Modifier.fillMaxWidth().height(260.dp),
            departure = draft.lieuDepart?.point(),
            arrival = draft.lieuArrivee?.point(),
            zonePoints = draft.zonePoints.mapNotNull { it.point() },
            routeGeoJson = state.route?.geometryGeoJson,
        )
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            draft.service?.let { Text(it.title, style = MaterialTheme.typography.titleMedium) }
            if (draft.service?.categorie == "LOCATION") {
                Text("Zone d'utilisation : ${draft.zonePoints.size} point(s)")
            } else {
                Text("${stringResource(R.string.summary_current_position)} : ${draft.lieuDepart?.nom ?: "—"}")
                Text("${stringResource(R.string.locations_arrival)} : ${draft.lieuArrivee?.nom ?: "—"}")
                if (state.routeLoading) CircularProgressIndicator()
                state.distanceKm?.let {
                    Text("${stringResource(R.string.summary_distance)} : ${String.format(Locale.FRANCE, "%.1f", it)} km")
                }
                state.route?.let { Text("Durée estimée : ${it.durationMinutes} min") }
            }
            PrimaryButton(stringResource(R.string.action_next), onConfirm)
        }
    }
}
