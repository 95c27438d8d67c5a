/*
 * Renders the booking state's geocoding results as a height-capped lazy list of rows. The row
 * whose place equals the draft's arrival place is marked selected, and a tapped place is passed to
 * pickResult.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.presentation.booking.BookingUiState

internal class LieuxSelectionContent(
    private val stateDelegate: State<BookingUiState>,
    private val pickResult: (Lieu) -> Unit,
    private val colors: ColorScheme,
) {
    @Composable
    fun Content() {
        LazyColumn(modifier = Modifier.heightIn(max = 250.dp)) {
            // Reading the State's value inside the list builder makes the list recompose when
            // geocodeResults changes, and an empty list renders no rows.
            val results = stateDelegate.value.geocodeResults
            itemsIndexed(results) { _, lieu ->
                LieuSearchResultRow(
                    lieu = lieu,
                    isSelected = stateDelegate.value.draft.lieuArrivee == lieu,
                    colors = colors,
                    onClick = { pickResult(lieu) },
                )
            }
        }
    }

}
