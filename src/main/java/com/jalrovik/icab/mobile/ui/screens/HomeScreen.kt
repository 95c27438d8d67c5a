/*
 * Shows the home screen: a map of the user's active course and live position, plus a choice
 * between car rental and taxi before moving on. HomeScreen starts the injected tracking view model
 * once and reads the active course from its state. It turns that course into route strings and
 * latitude/longitude pairs for MapLibreMap. It asks for location permission if none is held, then
 * polls the device location every five seconds, keeping it for the map and reporting it through
 * the view model. The selected service lives in local state and drives both ServiceCard
 * highlighting and the button, while an identity-document gate overrides navigation until
 * pieceValidated is true.
 */
package com.jalrovik.icab.mobile.ui.screens

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalrovik.icab.mobile.ui.components.MapLibreMap
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.components.fetchCurrentLocation
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.mobile.ui.theme.IcabStatusPending
import com.jalrovik.icab.shared.data.model.chauffeurInfo
import com.jalrovik.icab.shared.presentation.home.HomeTrackingViewModel
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * pieceValidated defaults to true, so callers that omit it never see the gate banner or the gated
 * button; homeTracking is resolved from Koin unless one is passed in.
 */
@Composable
fun HomeScreen(
  onTaxiSelected: () -> Unit,
  onRentalSelected: () -> Unit,
  pieceValidated: Boolean = true,
  onPieceGateClick: () -> Unit = {},
  homeTracking: HomeTrackingViewModel = koinInject(),
) {
  val colors = MaterialTheme.colorScheme
  // Nothing is preselected, so while validated the button stays disabled until a card is tapped.
  var selected by remember { mutableStateOf<HomeService?>(null) }

  // Démarre le suivi tant que la Home est composée.
  LaunchedEffect(Unit) { homeTracking.start() }
  // Each new state emission recomposes the screen and recomputes every value derived from the
  // course below.
  val state by homeTracking.state.collectAsState()
  val course = state.activeCourse
  val routeGeoJson = course?.route?.geometry?.toString()
  // A pair is built only when both coordinates are non-null, e.g. a latitude with a null longitude
  // yields null, so no departure pair reaches the map.
  val departure = course
    ?.lieu
    ?.depart
    ?.let { depart -> depart.latitude?.let { lat -> depart.longitude?.let { lng -> lat to lng } } }
  val arrival = course
    ?.lieu
    ?.arrivee
    ?.let { arrivee -> arrivee.latitude?.let { lat -> arrivee.longitude?.let { lng -> lat to lng } } }
  // Unlike departure and arrival, only position itself may be null here; its latitude and
  // longitude are used as they are.
  val driverPosition = course
    ?.chauffeurInfo
    ?.position
    ?.let { position -> position.latitude to position.longitude }

  // GPS réel : demande la géolocalisation puis suit la position de l'usager.
  val context = LocalContext.current
  // Either permission is enough: a user who granted only coarse location counts as granted from
  // the first composition.
  var locationGranted by remember {
    mutableStateOf(
      ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
      ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
          context,
          android.Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED,
    )
  }
  // The result handler uses the same either-or rule, so granting coarse and refusing fine still
  // sets locationGranted to true.
  val permissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions(),
  ) { grants -> locationGranted = grants.values.any { it } }
  // Keyed on Unit, this asks once per entry into composition and only if neither permission was
  // held at that moment.
  LaunchedEffect(Unit) {
    if (!locationGranted) {
      permissionLauncher.launch(
        arrayOf(
          android.Manifest.permission.ACCESS_FINE_LOCATION,
          android.Manifest.permission.ACCESS_COARSE_LOCATION,
        ),
      )
    }
  }
  var myPosition by remember { mutableStateOf<Pair<Double, Double>?>(null) }
  // Keyed on locationGranted, so when the permission result flips it to true the effect restarts
  // and polling begins. The loop is cancelled when the screen leaves composition.
  LaunchedEffect(locationGranted) {
    if (!locationGranted) return@LaunchedEffect
    while (true) {
      // A null fix leaves the last known position on the map and skips reporting. The five-second
      // wait runs either way, so each cycle is one fetch plus five seconds.
      val fix = fetchCurrentLocation(context)
      if (fix != null) {
        myPosition = fix
        // Publie la position au serveur.
        homeTracking.reportPosition(fix.first, fix.second)
      }
      delay(5_000)
    }
  }

  // The column scrolls so the fixed 260 dp map plus the texts, banner, cards and button can exceed
  // the screen height.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colors.background)
      .verticalScroll(rememberScrollState()),
  ) {
    // Carte : course en cours, chauffeur et position de l'usager.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(260.dp)
        .background(colors.surfaceVariant)
        .border(BorderStroke(2.dp, colors.outline)),
    ) {
      // The planned route and the actually driven route are passed as separate GeoJSON strings.
      // The label uses the driver code when present, e.g. code "A12" gives "Chauffeur · A12",
      // otherwise just "Chauffeur".
      MapLibreMap(
        modifier = Modifier.fillMaxSize(),
        showUserLocation = locationGranted,
        user = myPosition,
        driver = driverPosition,
        routeGeoJson = routeGeoJson,
        actualRouteGeoJson = course?.actualRoute?.geometry?.toString(),
        departure = departure,
        arrival = arrival,
        driverLabel = course?.chauffeurInfo?.code?.let { "Chauffeur · $it" } ?: "Chauffeur",
      )
    }

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 24.dp, vertical = 24.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      Text("Que souhaitez-vous faire ?", color = colors.onBackground, style = MaterialTheme.typography.headlineMedium)
      Text("Choisissez le service qui vous convient.", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
      // The banner appears only while the document is unvalidated and opens the same flow as the
      // button.
      if (!pieceValidated) PieceGateBanner(onClick = onPieceGateClick)
      ServiceCard(
        icon = Icons.Filled.DirectionsCar,
        title = "Location de voiture",
        subtitle = "Avec ou sans chauffeur. Berline, 4x4 ou Pickup.",
        selected = selected == HomeService.RENTAL,
        onClick = { selected = HomeService.RENTAL },
      )
      ServiceCard(
        icon = Icons.Filled.LocalTaxi,
        title = "Service de taxi",
        subtitle = "À la course, à l'heure ou aéroport.",
        selected = selected == HomeService.TAXI,
        onClick = { selected = HomeService.TAXI },
      )
      Spacer(Modifier.height(8.dp))
      // When unvalidated the button is always enabled so the gate can be reached; when validated
      // it needs a selection, which makes the null branch below only a completion of the when.
      PrimaryButton(
        // Garde KYC : la réservation est bloquée tant que la pièce n'est pas validée.
        text = if (pieceValidated) "Suivant" else "Faire valider ma pièce",
        onClick = {
          if (!pieceValidated) {
            onPieceGateClick()
          } else {
            when (selected) {
              HomeService.TAXI -> onTaxiSelected()
              HomeService.RENTAL -> onRentalSelected()
              null -> Unit
            }
          }
        },
        enabled = !pieceValidated || selected != null,
      )
    }
  }
}

/**
 * The whole row is clickable. It uses the pending status colour at 12% alpha for the background
 * and 40% for the border, both clipped to the same 14 dp rounded shape.
 */
@Composable
private fun PieceGateBanner(onClick: () -> Unit) {
  val colors = MaterialTheme.colorScheme
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(IcabStatusPending.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
      .border(BorderStroke(1.dp, IcabStatusPending.copy(alpha = 0.4f)), RoundedCornerShape(14.dp))
      .clickable(onClick = onClick)
      .padding(14.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(
      imageVector = Icons.Outlined.Info,
      contentDescription = null,
      modifier = Modifier.size(22.dp),
      tint = IcabStatusPending,
    )
    Text(
      text = "Votre pièce d'identité doit être validée avant de pouvoir réserver. Touchez pour la soumettre.",
      color = colors.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}

/**
 * Stateless selectable card: the caller owns the selected flag and updates it in onClick. A
 * selected card switches to the surfaceVariant container and a 2 dp accent border; otherwise it
 * uses surface with a 1 dp outline.
 */
@Composable
private fun ServiceCard(
  icon: ImageVector,
  title: String,
  subtitle: String,
  selected: Boolean,
  onClick: () -> Unit,
) {
  val colors = MaterialTheme.colorScheme
  Card(
    onClick = onClick,
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(14.dp),
    colors = CardDefaults.cardColors(containerColor = if (selected) colors.surfaceVariant else colors.surface),
    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) IcabAccent else colors.outline),
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(
        modifier = Modifier
          .size(44.dp)
          .background(colors.surfaceVariant)
          .border(1.dp, colors.outline),
        contentAlignment = Alignment.Center,
      ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = colors.primary)
      }
      Spacer(Modifier.size(14.dp))
      // Weight 1 lets the title and subtitle take all width left after the 44 dp icon box and the
      // spacer.
      Column(modifier = Modifier.weight(1f)) {
        Text(title, color = colors.onBackground, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(2.dp))
        Text(subtitle, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
      }
    }
  }
}
