/*
 * Immutable state for a single course view: the course, whether a load or a cancel is running, and
 * the last error, all starting empty or false.
 */
package com.jalrovik.icab.shared.presentation.courses

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

data class CourseDetailUiState(
    val course: Course? = null,
    override val isLoading: Boolean = false,
    val cancelling: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
