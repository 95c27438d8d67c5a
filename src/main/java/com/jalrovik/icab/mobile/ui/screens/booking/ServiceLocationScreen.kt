/*
 * Lists the services loaded for the "LOCATION" category and turns a tap on one into a booking
 * choice. The screen reads everything from the shared BookingViewModel, which Koin injects unless
 * a caller passes one. It asks that view model to load on entry, renders its state, and writes
 * back only through selectService. Each card's price comes from effectiveFeeRange over the
 * currently available vehicules, falling back to the service's own montant, and is shown as whole
 * FCFA with space-grouped thousands. The bottom-bar tab is local state that only moves the bar's
 * highlight.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jalrovik.icab.mobile.ui.components.BottomNavBar
import com.jalrovik.icab.mobile.ui.components.BottomTab
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.Vehicule
import com.jalrovik.icab.shared.data.model.effectiveFeeRange
import com.jalrovik.icab.shared.presentation.booking.BookingScreen
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel

import org.koin.compose.koinInject

@Composable
fun ServiceLocationScreen(
    onContinue: () -> Unit,
    onBack: () -> Unit,
    viewModel: BookingViewModel = koinInject()
) {
    // The screen holds no copy of the booking data, so every recomposition draws the view model's
    // latest state.
    val state by viewModel.state.collectAsState()
    // remember keeps this only while the screen stays in composition, so the highlight resets to
    // Home each time the screen is re-entered, and tapping a tab does not navigate anywhere.
    var selectedTab by remember { mutableStateOf(BottomTab.Home) }

    // The Unit key makes the load run once per entry into composition rather than on every
    // recomposition, so leaving and coming back triggers a fresh load.
    LaunchedEffect(Unit) {
        viewModel.loadServicesFor("LOCATION")
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            BottomNavBar(
                selected = selectedTab,
                onSelect = { selectedTab = it },
                homeRaised = false
            )
        }
    ) { p ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(p)
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, null, tint = MaterialTheme.colorScheme.onBackground)
                }
                Text(
                    "Location de voiture",
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
            Text(
                "Chauffeur City-hire",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(18.dp))
            // The error line is independent of the screen value, so it can sit above either the
            // loading text or the list.
            state.error?.let { Text(it.userMessage, color = MaterialTheme.colorScheme.error) }
            // Only LoadingServices gets the placeholder; any other BookingScreen value falls
            // through to the service list, which may be empty.
            AnimatedContent(
                targetState = state.screen,
                label = "locService"
            ) { screen ->
                when (screen) {
                    BookingScreen.LoadingServices -> Text("Chargement des services…")
                    else -> {
                        // With visible fixed at true, the fade plays only when this branch first
                        // appears and never hides the list.
                        AnimatedVisibility(
                            visible = true,
                            enter = fadeIn()
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                                // Selection is matched by id, so a service is highlighted even
                                // when the draft holds a different instance, and nothing is
                                // highlighted while the draft has no service.
                                state.availableServices.forEach { service ->
                                    val selected = state.draft.service?.id == service.id
                                    // The click handler calls selectService before onContinue so
                                    // the draft already holds the choice when the next screen
                                    // reads it.
                                    LocationServiceCard(
                                        service = service,
                                        selected = selected,
                                        vehicules = state.availableVehicules,
                                        onClick = {
                                            viewModel.selectService(service)
                                            onContinue()
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The weighted spacer takes the leftover height and pins the count text to the bottom
            // of the column.
            Spacer(Modifier.weight(1f))
            // The count is the list's size at this moment, so during loading it shows whatever the
            // list currently holds.
            Text(
                "${state.availableServices.size} service(s) disponible(s)",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
internal fun LocationServiceCard(
    service: com.jalrovik.icab.shared.data.model.Service,
    selected: Boolean,
    vehicules: List<Vehicule>,
    onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // The card has a fixed 180 by 150 dp size, and selection is shown by a surfaceVariant fill
    // plus a 2 dp accent border instead of the 1 dp outline.
    Card(
        onClick = onClick,
        modifier = Modifier
            .width(180.dp)
            .height(150.dp),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = if (selected) cs.surfaceVariant else cs.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) IcabAccent else cs.outline
        )
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(cs.surfaceVariant, MaterialTheme.shapes.small)
                    .border(1.dp, cs.outline, MaterialTheme.shapes.small),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.DirectionsCar,
                    contentDescription = null,
                    tint = cs.primary,
                    modifier = Modifier.size(22.dp)
                )
            }
            // Long titles are cut to two lines with an ellipsis so the fixed-height card keeps its
            // size.
            Text(
                service.title,
                style = MaterialTheme.typography.titleMedium,
                color = cs.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The price and the frequence label share one line, joined by a middle dot, and are
            // cut to two lines like the title.
            Text(
                formatLocationPrice(service, vehicules) + " · " + frequenceLabel(service.frequence),
                style = MaterialTheme.typography.bodySmall,
                color = cs.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * effectiveFeeRange is destructured into min and max. When it returns null, the service's own
 * montant is shown; equal bounds print once. For example, 15000 and 25000 give "15 000 FCFA – 25
 * 000 FCFA".
 */
private fun formatLocationPrice(
    service: com.jalrovik.icab.shared.data.model.Service,
    vehicules: List<Vehicule>
): String {
    val (min, max) = effectiveFeeRange(service, vehicules) ?: return formatFcfaForLocation(service.montant)
    if (min == max) return formatFcfaForLocation(min)
    return "${formatFcfaForLocation(min)} – ${formatFcfaForLocation(max)}"
}

// Truncates to a whole amount and groups the digits by thousands with spaces.
private fun formatFcfaForLocation(montant: Double): String {
    // toLong drops the fraction toward zero, so 12500.75 prints as 12 500.
    val text = montant.toLong().toString()
    val out = StringBuilder()
    text.forEachIndexed { index, c ->
        if (index > 0 && (text.length - index) % 3 == 0) out.append(' ')
        out.append(c)
    }
    return "$out FCFA"
}
