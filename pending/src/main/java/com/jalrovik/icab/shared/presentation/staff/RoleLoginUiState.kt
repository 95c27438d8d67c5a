/*
 * Form state for staff login; authenticated becomes true after a successful login, while isLoading
 * and error fulfil BaseUiState.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

data class RoleLoginUiState(
    val username: String = "",
    val password: String = "",
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val authenticated: Boolean = false,
) : BaseUiState
