/*
 * Shows two tabs over one list of courses (rides): SuiviScreen and HistoriqueScreen only pass
 * texts, an icon and an active flag to CoursesList, which gets its CoursesListViewModel through
 * koinInject, asks for the first page on entry, and splits the loaded courses with isCourseActive.
 * CoursesList then shows one of four things: a centred spinner, an error with retry, an empty
 * hint, or a lazy list of CourseCard. Each card draws its route with TrajetPoint and its status
 * with StatusChip. A tap sends the course id to the caller's onCourseClick.
 */
package com.jalrovik.icab.mobile.ui.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.ui.formatDateHeure
import com.jalrovik.icab.mobile.ui.formatFcfa
import com.jalrovik.icab.mobile.ui.isCourseActive
import com.jalrovik.icab.mobile.ui.statutCourseLabel
import com.jalrovik.icab.mobile.ui.theme.courseStatusColor
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.mobile.ui.theme.IcabStatusRejected
import com.jalrovik.icab.mobile.ui.theme.IcabStatusValidated
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.courses.CoursesListViewModel
import org.koin.compose.koinInject

/**
 * Onglet « Suivi » — courses en cours et à venir, éditorialisé et rafraîchissable.
 * Chaque carte ouvre le détail de la course.
 */
@Composable
fun SuiviScreen(onCourseClick: (String) -> Unit = {}) = CoursesList(
    title = "Suivi de mes courses",
    subtitle = "Vos courses en cours et à venir",
    active = true,
    emptyIcon = Icons.Filled.LocalTaxi,
    emptyTitle = "Aucune course en cours",
    emptySubtitle = "Vos réservations en cours et à venir s'afficheront ici.",
    onCourseClick = onCourseClick,
)

/** Onglet « Historique » — courses terminées et annulées. */
@Composable
fun HistoriqueScreen(onCourseClick: (String) -> Unit = {}) = CoursesList(
    title = "Historique",
    subtitle = "Vos courses terminées et annulées",
    active = false,
    emptyIcon = Icons.Filled.History,
    emptyTitle = "Aucune course passée",
    emptySubtitle = "Vos courses terminées et annulées s'afficheront ici.",
    onCourseClick = onCourseClick,
)

/**
 * Shared body of both tabs. The split between tabs is done here on courses that are already
 * loaded, so it never changes what is fetched. A loaded page holding only finished courses gives
 * an empty Suivi tab even though state.courses is not empty.
 */
@Composable
private fun CoursesList(
    title: String,
    subtitle: String,
    active: Boolean,
    emptyIcon: ImageVector,
    emptyTitle: String,
    emptySubtitle: String,
    onCourseClick: (String) -> Unit,
    viewModel: CoursesListViewModel = koinInject(),
) {
    val colors = MaterialTheme.colorScheme
    // collectAsState recomposes this function on every new state, which recomputes the branch
    // below and the filter.
    val state by viewModel.state.collectAsState()

    // Keyed on Unit, so it runs once each time the tab enters composition, not on recomposition.
    // Coming back to a tab reloads the first page.
    LaunchedEffect(Unit) { viewModel.loadFirstPage() }

    // active = true keeps the courses isCourseActive reports as active, and false keeps the rest.
    // With 3 active and 2 other loaded courses, Suivi lists 3 and Historique lists 2.
    val filtered = state.courses.filter { isCourseActive(it.status) == active }

    Column(Modifier.fillMaxSize().background(colors.background)) {
        TabHeader(title, subtitle)
        // The pull indicator is shown only when courses are already on screen. A first load with
        // no data shows the centred spinner instead, so the two indicators never appear together.
        RefreshableTab(
            refreshing = state.isLoading && state.courses.isNotEmpty(),
            onRefresh = { viewModel.loadFirstPage() },
        ) {
            // Order matters. The loading and error branches test the unfiltered state.courses, so
            // an error after data has loaded falls through to the list or the empty hint, and the
            // old courses stay visible.
            when {
                state.isLoading && state.courses.isEmpty() -> TabCenteredBox {
                    CircularProgressIndicator(color = IcabAccent)
                }

                state.error != null && state.courses.isEmpty() -> TabCenteredBox {
                    // state is a delegated property and cannot be smart-cast, so the null check
                    // from the branch condition is repeated here with !!.
                    ErrorRetry(state.error!!, retryLabel = "Réessayer") { viewModel.loadFirstPage() }
                }

                // Reached when nothing is loading and no error blocks the view, but no loaded
                // course matches this tab. Courses that belong only to the other tab also land
                // here.
                filtered.isEmpty() -> TabCenteredBox {
                    EmptyHint(emptyIcon, emptyTitle, emptySubtitle, offsetY = 0)
                }

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Items are given without a key, so they are tracked by position in filtered.
                    items(filtered) { course ->
                        CourseCard(
                            course = course,
                            onClick = { onCourseClick(course.id) },
                        )
                    }
                }
            }
        }
    }
}

// ─── Carte de course ──────────────────────────

/** Carte d'une course : code + badge de statut, trajet départ → arrivée,
 *  service (catégorie), date/heure + montant. Toute la carte ouvre le détail. */
@Composable
private fun CourseCard(
    course: Course,
    onClick: () -> Unit,
) {
    // clip comes before background and border so that the fill and the outline both follow
    // shapes.large. clickable comes before padding so taps on the 16dp padding also open the
    // detail.
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(colors.surface)
            .border(
                width = 1.dp,
                color = colors.outline.copy(alpha = 0.6f),
                shape = MaterialTheme.shapes.large,
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        // Code + statut
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(
                text = course.code,
                style = MaterialTheme.typography.titleMedium,
                color = colors.onBackground,
                fontWeight = FontWeight.Bold,
            )
            // The status string passed in is the raw course.status. StatusChip maps it to a label
            // and a colour.
            StatusChip(course.status)
        }

        // Service (catégorie de véhicule)
        course.service?.title?.let { serviceTitle ->
            Spacer(Modifier.height(8.dp))
            // This row and the spacer above it exist only when both service and its title are
            // non-null, so a course without a service leaves no gap.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.DirectionsCar, contentDescription = null,
                    tint = IcabAccent, modifier = Modifier.size(15.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    serviceTitle,
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.onSurfaceVariant,
                )
            }
        }

        // This gap and the ones below separate the header, the route and the footer.
        Spacer(Modifier.height(16.dp))

        // Trajet départ → arrivée
        TrajetPoint(color = IcabStatusValidated, label = "Départ",
            value = course.lieu?.depart?.nom ?: "—")
        // Connector line between the two route dots. A 5dp start offset plus half of its 2dp width
        // puts its centre at 6dp, the centre of TrajetPoint's 12dp dot.
        Box(
            Modifier
                .padding(start = 5.dp)
                .width(2.dp)
                .height(16.dp)
                .background(colors.outline),
        )
        // A missing lieu, arrivee or nom shows "—" rather than an empty line. The departure line
        // above does the same.
        TrajetPoint(color = IcabStatusRejected, label = "Arrivée",
            value = course.lieu?.arrivee?.nom ?: "—")

        Spacer(Modifier.height(16.dp))
        HorizontalDivider(color = colors.outline.copy(alpha = 0.5f))
        Spacer(Modifier.height(12.dp))

        // Date/heure + prix
        val price = course.montantTTC ?: course.montantHT
        // Price prefers montantTTC and falls back to montantHT. The date tries heure.depart, then
        // date, then createdAt, taking the first one that is non-null.
        val departDate = course.heure?.depart ?: course.date ?: course.createdAt
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.DateRange, contentDescription = null,
                    tint = colors.onSurfaceVariant, modifier = Modifier.size(14.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = formatDateHeure(departDate),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.onSurfaceVariant,
                )
            }
            // When both amounts are null, only the date is shown and SpaceBetween leaves the right
            // side empty.
            if (price != null) {
                Text(
                    text = formatFcfa(price),
                    style = MaterialTheme.typography.titleMedium,
                    color = IcabAccent,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Une ligne départ/arrivée : pastille de couleur + libellé + valeur. */
@Composable
fun TrajetPoint(color: Color, label: String, value: String) {
    val colors = MaterialTheme.colorScheme
    // The dot, the spacer and the text column line up on their vertical centres, so the dot sits
    // between the label and the value.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the column all the width left after the dot and spacer, so a long place
        // name is cut with an ellipsis on one line instead of widening the row.
        Column(Modifier.weight(1f)) {
            // Kotlin's uppercase() is locale-invariant, so "Arrivée" becomes "ARRIVÉE" on any
            // device locale.
            Text(
                text = label.uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant,
            )
            Text(
                text = value,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onBackground,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Pastille de statut colorée. */
@Composable
fun StatusChip(status: String) {
    // One colour drives both the text and a 16% alpha fill behind it, so every status gets a
    // matching tint. RoundedCornerShape(50) means 50 percent corners, which gives pill-shaped ends
    // at any width.
    val color = courseStatusColor(status)
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.16f))
            .padding(horizontal = 11.dp, vertical = 5.dp),
    ) {
        // statutCourseLabel turns the raw status string into the text shown, while
        // courseStatusColor above picks the colour from the same string.
        Text(
            text = statutCourseLabel(status),
            style = MaterialTheme.typography.labelSmall,
            color = color,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
