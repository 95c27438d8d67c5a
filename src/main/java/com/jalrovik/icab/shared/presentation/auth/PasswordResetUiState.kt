/*
 * Holds every field the password-reset screen shows: which step is active, the user's entries, the
 * loading flag, the current error, and completion flags with an optional success message.
 */
package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

data class PasswordResetUiState(
    val step: PasswordResetStep = PasswordResetStep.Phone,
    val telephone: String = "",
    val otpCode: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val otpSent: Boolean = false,
    val resetDone: Boolean = false,
    val successMessage: String? = null,
) : BaseUiState
