/*
 * State for the piece upload screen: whether the upload succeeded, plus the loading and error
 * fields from BaseUiState.
 */
package com.jalrovik.icab.shared.presentation.piece

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

data class PieceUiState(
    val submitted: Boolean = false,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
