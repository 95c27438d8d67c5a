/*
 * Immutable tracking state holding an optional active course alongside the loading flag and error
 * that BaseUiState declares.
 */
package com.jalrovik.icab.shared.presentation.home

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

/**
 * Constructing with no arguments gives an idle state with no active course, no loading and no
 * error.
 */
data class HomeTrackingUiState(
    val activeCourse: Course? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null
) : BaseUiState
