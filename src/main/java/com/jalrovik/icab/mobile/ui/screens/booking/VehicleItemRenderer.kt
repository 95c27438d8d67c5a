/*
 * Renders one booking slider card from a list index: it derives the price for the chosen service
 * and the selected flag, and routes the tap to a select action on the ViewModel.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.Vehicule
import com.jalrovik.icab.shared.data.model.montantPour
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel

/**
 * Renderer du slider : calcule le montant pour le service
 * sélectionné via [montantPour] et câble le tap vers le ViewModel.
 */
internal class VehicleItemRenderer(
    private val items: List<Vehicule>,
    private val service: Service?,
    private val selectedVehicule: Vehicule?,
    private val viewModel: BookingViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val v = items[index]
        // The price stays null while no service is chosen.
        val montant = service?.let { v.montantPour(it) }
        val isSelected = selectedVehicule?.id == v.id
        // Keyed on viewModel and v, so the action is rebuilt only when either of them changes.
        val onTap = remember(viewModel, v) { SelectVehiculeAction(viewModel, v) }
        VehicleSliderCard(
            vehicule = v,
            montant = montant,
            isSelected = isSelected,
            onTap = onTap,
        )
    }
}
