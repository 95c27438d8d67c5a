/*
 * Snapshot of the registration flow: the draft being filled, an OTP cooldown in seconds, separate
 * flags for registered, OTP sent, verified or skipped, and an optional success message.
 */
package com.jalrovik.icab.shared.presentation.onboarding

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

data class OnboardingUiState(
    val draft: RegistrationDraft = RegistrationDraft(),
    val otpCooldownSec: Int = 0,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val registered: Boolean = false,
    /** Après un OTP envoyé avec succès. */
    val otpSent: Boolean = false,
    val otpVerified: Boolean = false,
    val otpSkipped: Boolean = false,
    val successMessage: String? = null,
) : BaseUiState
