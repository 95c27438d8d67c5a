/*
 * Immutable state of a paged course list with an optional status filter, where hasMore is true
 * while page is below totalPages, e.g. page 2 of 3.
 */
package com.jalrovik.icab.shared.presentation.courses

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

data class CoursesListUiState(
    val courses: List<Course> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val statusFilter: String? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState {
    val hasMore: Boolean get() = page < totalPages
}
