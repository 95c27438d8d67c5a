/*
 * Holds the staff profile screen's state: the signed-in user, the three password field values,
 * loading and error status, and a one-shot password-changed flag.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.StaffUser
import com.jalrovik.icab.shared.presentation.BaseUiState

data class StaffProfileUiState(
    val user: StaffUser? = null,
    val currentPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val passwordChanged: Boolean = false,
) : BaseUiState
