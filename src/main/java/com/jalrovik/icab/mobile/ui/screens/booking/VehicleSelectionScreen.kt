package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.R
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.formatFcfa
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.shared.data.model.Vehicule
import com.jalrovik.icab.shared.data.model.libelle
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.koinInject

/** A vehicle of the slider, with its price for the chosen service. */
@Composable
internal fun VehicleSliderCard(vehicule: Vehicule, montant: Double?, isSelected: Boolean, onTap: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Card(
        onClick = onTap,
        modifier = Modifier.width(170.dp),
        border = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) IcabAccent else colors.outline),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(vehicule.libelle(), fontWeight = FontWeight.SemiBold)
            vehicule.plaque?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            montant?.let { Text(formatFcfa(it), color = IcabAccent) }
        }
    }
}

/**
 * Dernière étape de la réservation : véhicule et son prix, date et heure de départ, code promo, puis
 * la demande de course.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehicleSelectionScreen(
    onSearchDriver: () -> Unit,
    onBack: () -> Unit,
    viewModel: BookingViewModel = koinInject(),
    session: SessionManager = koinInject(),
) {
    val colors = MaterialTheme.colorScheme
    val state by viewModel.state.collectAsState()
    val draft = state.draft
    val now = remember { Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()) }
    val dateMillis = remember { mutableStateOf(Clock.System.now().toEpochMilliseconds()) }
    val hour = remember { mutableStateOf(now.hour) }
    val minute = remember { mutableStateOf(now.minute) }
    val showDatePicker = remember { mutableStateOf(false) }
    val showTimePicker = remember { mutableStateOf(false) }
    var chosen by remember { mutableStateOf(false) }
    var promo by remember { mutableStateOf(draft.couponCode ?: "") }
    val day = Instant.fromEpochMilliseconds(dateMillis.value).toLocalDateTime(TimeZone.UTC).date

    // The departure is sent only once the user has picked one; otherwise it is the time of booking.
    LaunchedEffect(dateMillis.value, hour.value, minute.value) {
        if (!chosen) return@LaunchedEffect
        viewModel.setDateDepart(LocalDateTime(day, LocalTime(hour.value, minute.value)).toInstant(TimeZone.currentSystemDefault()).toString())
    }
    LaunchedEffect(state.createdCourseCode) {
        if (state.createdCourseCode != null) {
            viewModel.reset()
            onSearchDriver()
        }
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon(colors)() }
            Text(stringResource(R.string.vehicle_select_title), style = MaterialTheme.typography.titleLarge)
        }
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.vehicle_choose), style = MaterialTheme.typography.titleMedium)
            val vehicules = state.availableVehicules
            val renderer = VehicleItemRenderer(vehicules, draft.service, draft.vehicule, viewModel)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(vehicules.size, key = { vehicules[it].id }) { index -> renderer(this, index) }
            }

            Text(stringResource(R.string.vehicle_departure_date), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { chosen = true; showDatePicker.value = true }) {
                    Text("%02d/%02d/%d".format(day.dayOfMonth, day.monthNumber, day.year))
                }
                OutlinedButton(onClick = { chosen = true; showTimePicker.value = true }) {
                    Text("%02d:%02d".format(hour.value, minute.value))
                }
            }

            OutlinedTextField(
                value = promo,
                onValueChange = { promo = it.trim().uppercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.vehicle_promo_code)) },
                placeholder = { Text(stringResource(R.string.vehicle_promo_placeholder)) },
                singleLine = true,
                trailingIcon = { TextButton(onClick = { viewModel.validateCoupon(promo) }, enabled = promo.isNotBlank()) { Text("Appliquer") } },
            )
            draft.couponValidation?.let { coupon ->
                Text(
                    if (coupon.valid) "Code ${draft.couponCode} appliqué" else coupon.raison ?: "Code promo refusé",
                    color = if (coupon.valid) IcabAccent else colors.error,
                )
            }
            state.error?.let { Text(it.userMessage, color = colors.error) }
            PrimaryButton(
                stringResource(R.string.action_book),
                { viewModel.submitCourse(session.consumeOtpToken() ?: "") },
                loading = state.isLoading,
            )
        }
    }

    if (showDatePicker.value) {
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = dateMillis.value)
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = DatePickerConfirmButton(pickerState, dateMillis, showDatePicker),
            dismissButton = DatePickerDismissButton(showDatePicker),
            content = DatePickerContent(pickerState),
        )
    }
    if (showTimePicker.value) {
        val pickerState = rememberTimePickerState(initialHour = hour.value, initialMinute = minute.value, is24Hour = true)
        AlertDialog(
            onDismissRequest = { showTimePicker.value = false },
            confirmButton = TimePickerConfirmButton(pickerState, hour, minute, showTimePicker),
            dismissButton = TimePickerDismissButton(showTimePicker),
            text = TimePickerContent(pickerState),
        )
    }
}
