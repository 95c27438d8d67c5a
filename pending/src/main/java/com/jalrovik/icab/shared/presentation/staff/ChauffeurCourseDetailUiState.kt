/*
 * Immutable screen snapshot holding the loaded course, the BaseUiState loading and error fields,
 * and a flag for a running status action.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

data class ChauffeurCourseDetailUiState(
    val course: Course? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val actionInProgress: Boolean = false,
) : BaseUiState
