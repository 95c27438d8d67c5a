package com.jalrovik.icab.shared.presentation

import com.jalrovik.icab.shared.core.AppError

/**
 * Common shape of every screen-level UI state.
 */
interface BaseUiState {
    /**
     * True while a request started by the screen is still running.
     */
    val isLoading: Boolean
    /**
     * Null when there is nothing to show.
     */
    val error: AppError?
}
