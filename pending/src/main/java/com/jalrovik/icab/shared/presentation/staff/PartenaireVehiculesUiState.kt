/*
 * Holds the partner vehicle list screen state: the vehicles, empty by default, an optional
 * selected vehicle, plus the loading flag and error.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.StaffVehicule
import com.jalrovik.icab.shared.presentation.BaseUiState

data class PartenaireVehiculesUiState(
    val vehicules: List<StaffVehicule> = emptyList(),
    val selected: StaffVehicule? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
