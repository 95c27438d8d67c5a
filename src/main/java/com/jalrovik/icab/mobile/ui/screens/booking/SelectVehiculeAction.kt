/*
 * Wraps selecting a vehicle as a plain no-argument callback that passes the vehicle fixed at
 * construction to the booking view model's selectVehicule.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import com.jalrovik.icab.shared.data.model.Vehicule
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel

internal class SelectVehiculeAction(
    private val viewModel: BookingViewModel,
    private val vehicule: Vehicule,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectVehicule(vehicule = vehicule)
    }
}
