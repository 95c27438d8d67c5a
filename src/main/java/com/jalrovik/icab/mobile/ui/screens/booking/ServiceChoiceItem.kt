/*
 * Renders one lazy-list row as a ServiceChoiceCard: the index picks the Service, the shared
 * BookingUiState marks the selection and supplies vehicles, and a tap passes the service to
 * BookingViewModel.selectService.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.presentation.booking.BookingUiState
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel

// Contenu d'un élément de la liste des services.
internal class ServiceChoiceItem(
    private val items: List<Service>,
    private val viewModel: BookingViewModel,
    private val stateDelegate: State<BookingUiState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The list's item count must not exceed items.size, or this index lookup throws.
        val service = items[i]
        // Matching is by id, so a null draft service leaves every row unselected.
        val selected = stateDelegate.value.draft.service?.id == service.id
        val disponibles = stateDelegate.value.availableVehicules
        ServiceChoiceCard(
            service = service,
            isSelected = selected,
            vehicules = disponibles,
            onClick = { viewModel.selectService(service) },
        )
    }
}
