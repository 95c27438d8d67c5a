/*
 * Immutable snapshot of the loaded messages plus the loading flag and optional error that
 * BaseUiState requires, idle and empty by default.
 */
package com.jalrovik.icab.shared.presentation.messages

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Message
import com.jalrovik.icab.shared.presentation.BaseUiState

data class MessagesUiState(
    val messages: List<Message> = emptyList(),
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
