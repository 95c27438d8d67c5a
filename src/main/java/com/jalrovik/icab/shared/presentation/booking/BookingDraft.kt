/*
 * Holds the user's in-progress choices for a single booking; the view model replaces it through
 * copy on each change, and every field starts empty or null.
 */
package com.jalrovik.icab.shared.presentation.booking

import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.ValidateCouponResponse
import com.jalrovik.icab.shared.data.model.Vehicule

/**
 * A no-argument BookingDraft() is a blank draft, which BookingUiState uses as its default.
 */
data class BookingDraft(
    val service: Service? = null,
    val vehicule: Vehicule? = null,
    val lieuDepart: Lieu? = null,
    val lieuArrivee: Lieu? = null,
    val zonePoints: List<Lieu> = emptyList(),
    val dateDepart: String? = null,
    val couponCode: String? = null,
    val couponValidation: ValidateCouponResponse? = null,
    val commentaires: String? = null,
)
