/*
 * Draws the service card for one lazy list slot, taking the service at the given index and sending
 * taps to the view model's selectService.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.presentation.booking.BookingUiState
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel

internal class ServiceItemContent(
    private val items: List<Service>,
    private val viewModel: BookingViewModel,
    private val stateDelegate: State<BookingUiState>,
) {
    @Composable
    fun Content(scope: LazyItemScope , index: Int) {
            val service = items[index]
            // Services are matched by id rather than by object, and when the draft has no service
            // yet, no card is selected.
            val isSelected = stateDelegate.value.draft.service?.id == service.id
            val vehicules = stateDelegate.value.availableVehicules
            LocationServiceCard(service, isSelected, vehicules, onClick = { viewModel.selectService(service) })
        }
}
