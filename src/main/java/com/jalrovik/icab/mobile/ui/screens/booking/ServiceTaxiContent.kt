package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.shared.presentation.booking.BookingUiState
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel

/** Corps de l'écran taxi : en-tête, services de taxi à choisir, puis le bouton pour continuer. */
@Composable
fun ServiceTaxiContent(
    colorScheme: ColorScheme,
    onBack: () -> Unit,
    model: BookingViewModel,
    onContinue: () -> Unit,
    state: BookingUiState,
    padding: PaddingValues,
) {
    val stateDelegate = rememberUpdatedState(state)
    val services = state.availableServices
    Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ServiceTaxiBackIcon(colorScheme)() }
            Text("Service de taxi", style = MaterialTheme.typography.headlineSmall, color = colorScheme.onBackground)
        }
        Text("Choisissez votre formule", style = MaterialTheme.typography.bodyMedium, color = colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(18.dp))
        state.error?.let { Text(it.userMessage, color = colorScheme.error) }
        if (state.isLoading && services.isEmpty()) CircularProgressIndicator()
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                count = services.size,
                key = { services[it].id },
                contentType = ServiceItemContentTypeFunction(ServiceItemNullType, services),
            ) { index -> ServiceChoiceItem(services, model, stateDelegate)(this, index) }
        }
        Spacer(Modifier.weight(1f))
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text("Continuer")
            ValidateIcon(colorScheme)()
        }
        Spacer(Modifier.height(12.dp))
    }
}
