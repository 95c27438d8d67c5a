/*
 * Renders a taxi-service picker screen. On first composition it asks the injected booking view
 * model to load services for "COURSE", collects the view model's state, and passes that state, the
 * Scaffold padding and the callbacks to ServiceTaxiContent under a bottom navigation bar.
 * ServiceChoiceCard draws one selectable service as a fixed-size card. Its price line joins
 * formatPriceLabel, which prefers the vehicles' fee range over the service amount, with
 * frequenceLabel's wording for the billing period.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel

import java.util.Locale

import org.koin.compose.koinInject

@Composable
fun ServiceTaxiScreen(
    onContinue: () -> Unit,
    onBack: () -> Unit,
    viewModel: BookingViewModel = koinInject(),
) {
    val colorScheme = MaterialTheme.colorScheme
    // collectAsState subscribes to the view model's state flow, and each new emission recomposes
    // the screen with the latest value.
    val state by viewModel.state.collectAsState()
    // Tab selection lives only in this composable's remembered state, so it starts again at Home
    // whenever the screen re-enters composition.
    var selectedTab by remember { mutableStateOf(BottomTab.Home) }

    // Keying the effect on Unit runs the load once per entry into composition rather than on every
    // recomposition; leaving and returning to the screen triggers it again.
    LaunchedEffect(Unit) { viewModel.loadServicesFor("COURSE") }

    Scaffold(
        bottomBar = { BottomNavBar(selected = selectedTab, onSelect = { selectedTab = it }, false) },
        containerColor = colorScheme.background,
    ) { padding ->
        ServiceTaxiContent(
            colorScheme = colorScheme,
            onBack = onBack,
            model = viewModel,
            onContinue = onContinue,
            state = state,
            padding = padding,
        )
    }
}

@Composable
internal fun ServiceChoiceCard(
    service: Service,
    isSelected: Boolean,
    vehicules: List<Vehicule>,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // The border width and colour plus the container colour carry the selection cue, since
    // elevation is zero: selected cards get a 2dp accent border on surfaceVariant, unselected
    // cards a 1dp outline on surface.
    Card(
        onClick = onClick,
        modifier = Modifier.width(180.dp).height(150.dp),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) colorScheme.surfaceVariant else colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(
            width = if (isSelected) 2.dp else 1.dp,
            color = if (isSelected) IcabAccent else colorScheme.outline,
        ),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(colorScheme.surfaceVariant, MaterialTheme.shapes.small)
                    .border(1.dp, colorScheme.outline, MaterialTheme.shapes.small),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.LocalTaxi,
                    contentDescription = null,
                    tint = colorScheme.primary,
                    modifier = Modifier.size(22.dp),
                )
            }
            // Two lines with ellipsis keep a long title from pushing the price line out of the
            // fixed 150dp card height.
            Text(
                service.title,
                style = MaterialTheme.typography.titleMedium,
                color = colorScheme.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${formatPriceLabel(service, vehicules)} · ${frequenceLabel(service.frequence)}",
                style = MaterialTheme.typography.bodySmall,
                color = colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Single price when the vehicles' fee range collapses to one value, "low – high" otherwise;
 * falls back to the service's own amount when no range is available.
 */
private fun formatPriceLabel(service: Service, vehicules: List<Vehicule>): String {
    val range = effectiveFeeRange(service, vehicules)
    return if (range != null) {
        // For example, a range of 2000 to 2000 gives "2 000 FCFA", while 1500 to 3000 gives "1 500
        // FCFA – 3 000 FCFA".
        val (lo, hi) = range
        if (lo == hi) formatFcfa(lo) else "${formatFcfa(lo)} – ${formatFcfa(hi)}"
    } else {
        // When no range is available, the service's own montant is shown as a single price.
        formatFcfa(service.montant)
    }
}

// Whole amount with a space between groups of three digits, suffixed with the currency.
private fun formatFcfa(montant: Double): String {
    // toLong drops any fractional part before grouping, so 1999.99 is displayed as 1999.
    val digits = montant.toLong().toString()
    val groups = buildString {
        digits.forEachIndexed { i, c ->
            if (i > 0 && (digits.length - i) % 3 == 0) append(' ')
            append(c)
        }
    }
    return "$groups FCFA"
}

/**
 * Matching is case-insensitive because the input is uppercased first; any unrecognised frequence
 * is shown as the input lowercased, so "Quinzaine" becomes "quinzaine".
 */
fun frequenceLabel(frequence: String): String = when (frequence.uppercase()) {
    "JOURNALIER" -> "par jour"
    "HEBDOMADAIRE" -> "par semaine"
    "MENSUEL" -> "par mois"
    "ANNUEL" -> "par an"
    "UNIQUE" -> "Forfait"
    "DEMI_HEURE" -> "par 30 min"
    "HEURE" -> "par heure"
    "TRIMESTRIEL" -> "par trimestre"
    "SEMESTRIEL" -> "par semestre"
    else -> frequence.lowercase()
}
