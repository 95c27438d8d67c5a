/*
 * Shows one ride in detail. The ride is loaded by id, the view model's state is collected, and the
 * screen draws either a spinner and error or the map with the ride's fields. The status is
 * uppercased and its underscores dropped, so one normalized value drives both the status section
 * and whether cancelling is offered. Cancelling takes two steps. The button only opens a local
 * dialog, and only its confirm button calls the view model's cancel with the typed reason.
 */
package com.jalrovik.icab.mobile.ui.screens.courses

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.ui.components.MapLibreMap
import com.jalrovik.icab.mobile.ui.formatDateHeure
import com.jalrovik.icab.mobile.ui.formatFcfa
import com.jalrovik.icab.mobile.ui.point
import com.jalrovik.icab.shared.data.model.chauffeurInfo
import com.jalrovik.icab.shared.presentation.courses.CourseDetailViewModel
import org.koin.compose.koinInject

/** Phrase décrivant un statut de course normalisé (majuscules, sans soulignés). */
fun statusDescription(normalizedStatus: String): String = when (normalizedStatus) {
    "PENDING" -> "Votre demande est en attente d'un chauffeur."
    "CONFIRMED" -> "Un chauffeur a accepté la course et arrive."
    "WAITING" -> "Votre chauffeur est sur place et vous attend."
    "STARTED" -> "La course est en cours."
    "COMPLETED" -> "La course est terminée."
    "CANCELED", "CANCELLED" -> "La course a été annulée."
    else -> "Statut inconnu."
}

/** Détail d'une course : statut, carte, lieux, prix, chauffeur, et annulation motivée tant qu'elle est permise. */
@Composable
fun CourseDetailScreen(courseId: String, onBack: () -> Unit, viewModel: CourseDetailViewModel = koinInject()) {
    val colors = MaterialTheme.colorScheme
    val state by viewModel.state.collectAsState()
    // Dialog visibility and the typed reason live only in this composition, not in the view model.
    // Closing the dialog never clears reason, so reopening it shows the earlier text.
    var askReason by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    // Keyed on courseId, so load runs once per id rather than on every recomposition. A new id
    // cancels the running effect and loads again.
    LaunchedEffect(courseId) { viewModel.load(courseId) }

    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())) {
        val course = state.course
        Row(verticalAlignment = Alignment.CenterVertically) {
            // CourseBackButton returns a composable lambda, and the trailing () invokes it here.
            CourseBackButton(onBack)()
            // While the course is null the title reads "Course " with an empty code.
            Text("Course ${course?.code ?: ""}", style = MaterialTheme.typography.titleLarge)
        }
        // return@Column leaves only this Column's lambda, so nothing below is drawn. If isLoading
        // and error are both set, the spinner and the message show together.
        if (course == null) {
            if (state.isLoading) CircularProgressIndicator(Modifier.padding(24.dp))
            state.error?.let { Text(it.userMessage, Modifier.padding(24.dp), color = colors.error) }
            return@Column
        }
        // driver may be null. The map then gets a null driver position, and the driver line below
        // is skipped.
        val driver = course.chauffeurInfo
        // Each argument is null when its part of the course is missing. Route geometries are
        // passed as their toString form.
        MapLibreMap(
            modifier = Modifier.fillMaxWidth().height(220.dp),
            departure = course.lieu?.depart?.point(),
            arrival = course.lieu?.arrivee?.point(),
            driver = driver?.position?.let { it.latitude to it.longitude },
            routeGeoJson = course.route?.geometry?.toString(),
            actualRouteGeoJson = course.actualRoute?.geometry?.toString(),
        )
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // For example, "__PENDING__" becomes "PENDING" and "canceled" becomes "CANCELED". Any
            // other value falls through to the else branch of statusDescription.
            val normalized = course.status.uppercase().filter { it != '_' }
            CourseStatusSection(colors, course, normalized)()
            Text("Départ : ${course.lieu?.depart?.nom ?: "—"}")
            Text("Arrivée : ${course.lieu?.arrivee?.nom ?: "—"}")
            // Falls back to course.date when the ride has no departure time.
            Text("Départ prévu : ${formatDateHeure(course.heure?.depart ?: course.date)}")
            course.montantTTC?.let { Text("Prix : ${formatFcfa(it)}") }
            // When the phone is null the line ends with a trailing space.
            driver?.noms?.let { Text("Chauffeur : $it ${driver.telephone ?: ""}") }
            course.messageAnnulation?.let { Text("Motif d'annulation : $it") }
            // An error in state is also shown under a loaded course, not only when loading fails.
            state.error?.let { Text(it.userMessage, color = colors.error) }
            // Cancelling is offered only before the ride starts. STARTED, COMPLETED and cancelled
            // rides hide the button. It stays disabled while state.cancelling is true, which
            // blocks a second request.
            if (normalized in setOf("PENDING", "CONFIRMED", "WAITING")) {
                OutlinedButton(onClick = { askReason = true }, enabled = !state.cancelling) { Text("Annuler la course") }
            }
        }
    }

    // The dialog is drawn outside the early-returning Column, so it does not depend on that
    // return. It only opens from the button, though, which exists only once a course is loaded.
    if (askReason) {
        AlertDialog(
            onDismissRequest = { askReason = false },
            title = { Text("Annuler la course") },
            text = { OutlinedTextField(value = reason, onValueChange = { reason = it }, label = { Text("Motif") }) },
            confirmButton = {
                TextButton(onClick = { askReason = false; viewModel.cancel(reason.ifBlank { null }) }) { Text("Confirmer l'annulation") }
            },
            dismissButton = { TextButton(onClick = { askReason = false }) { Text("Retour") } },
        )
    }
}
