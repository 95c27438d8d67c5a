/*
 * Loads messages from MessageRepository and exposes each stage as a MessagesUiState through a
 * read-only StateFlow; loadMessages marks loading first, then a coroutine either replaces the list
 * or records the error.
 */
package com.jalrovik.icab.shared.presentation.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.MessageRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessagesViewModel(
    private val repo: MessageRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(MessagesUiState())
    val state: StateFlow<MessagesUiState> = _state.asStateFlow()

    fun loadMessages() {
        // Clearing the old error here lets a retry start cleanly, while the previous message list
        // stays visible until a success replaces it.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val result = repo.listMessages()) {
                is ApiResult.Success -> _state.update { it.copy(messages = result.data, isLoading = false) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = result.error) }
            }
        }
    }
}
