/*
 * Plain state for the update check: whether a check is running, the release found, whether it is
 * mandatory, when the check last succeeded, session dismissal and any error.
 */
package com.jalrovik.icab.shared.presentation.ota

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.AppRelease

data class OtaUiState(
    val isChecking: Boolean = false,
    val available: AppRelease? = null,
    val mandatory: Boolean = false,
    val lastCheckAtMs: Long = 0,
    val dismissedForSession: Boolean = false,
    val error: AppError? = null,
)
