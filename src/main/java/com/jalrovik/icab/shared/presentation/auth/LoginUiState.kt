/*
 * Immutable login form state: raw telephone and password input, loading and error flags, and an
 * authenticated flag set after successful sign-in.
 */
package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

data class LoginUiState(
    val telephoneRaw: String = "",
    val password: String = "",
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val authenticated: Boolean = false,
) : BaseUiState
