/*
 * Immutable screen state for the chauffeur course list; actionInProgress tracks course actions
 * separately from isLoading, which covers list fetches.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

data class ChauffeurCoursesUiState(
    val courses: List<Course> = emptyList(),
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val actionInProgress: Boolean = false,
) : BaseUiState
