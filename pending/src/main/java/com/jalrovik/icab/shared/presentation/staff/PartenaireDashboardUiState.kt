/*
 * Holds the partner dashboard screen state: the dashboard stays null until loaded, alongside the
 * shared loading flag and error.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.DashboardPartenaire
import com.jalrovik.icab.shared.presentation.BaseUiState

data class PartenaireDashboardUiState(
    val dashboard: DashboardPartenaire? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
