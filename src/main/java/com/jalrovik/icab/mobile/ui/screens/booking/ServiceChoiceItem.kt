package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.presentation.booking.BookingUiState
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel

// Contenu d'un élément de la liste des services (items est List<Any?> -> cast explicite en Service).
internal class ServiceChoiceItem(
    private val items: List<Any?>,
    private val viewModel: BookingViewModel,
    private val stateDelegate: State<*>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if this entry is not a Service.
        val service = items[i] as Service
        // Selection is matched by id, so another instance with the same id still shows as
        // selected.
        val selected = (stateDelegate.value as BookingUiState).draft.service?.id == service.id
        val disponibles = (stateDelegate.value as BookingUiState).availableVehicules
        ServiceChoiceCard(
            service = service,
            isSelected = selected,
            vehicules = disponibles,
            onClick = { viewModel.selectService(service) },
        )
    }
}
