/*
 * Snapshot of the booking screen that the view model publishes through its StateFlow. It bundles
 * the current draft, the lists fetched from repositories, distance and route results, and loading
 * and error flags. The screen to show is derived from these fields rather than stored.
 */
package com.jalrovik.icab.shared.presentation.booking

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.RouteResult
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.Vehicule
import com.jalrovik.icab.shared.presentation.BaseUiState

/**
 * Immutable; every change is a copy made inside the view model's update calls.
 */
data class BookingUiState(
    val draft: BookingDraft = BookingDraft(),
    val availableServices: List<Service> = emptyList(),
    val availableVehicules: List<Vehicule> = emptyList(),
    val geocodeResults: List<Lieu> = emptyList(),
    val distanceKm: Double? = null,
    val route: RouteResult? = null,
    val routeLoading: Boolean = false,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val createdCourseCode: String? = null,
) : BaseUiState {
    /**
     * Shows LoadingServices only while loading with no services yet. For example, isLoading true
     * with five services already listed still gives Services, so later loads such as coupon
     * validation keep the list visible.
     */
    val screen: BookingScreen
        get() = if (isLoading && availableServices.isEmpty()) BookingScreen.LoadingServices else BookingScreen.Services
}
