/*
 * Sends a piece made of a type, a number, a recto file and an optional verso file through the
 * client repository. It publishes loading, success and error as a StateFlow. A successful upload
 * sets submitted, and a failure keeps the repository's error for display.
 */
package com.jalrovik.icab.shared.presentation.piece

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PieceViewModel(private val repo: ClientRepository) : ViewModel() {

    private val _state = MutableStateFlow(PieceUiState())
    val state: StateFlow<PieceUiState> = _state.asStateFlow()

    fun submit(type: String, numero: String, recto: FileBytes, verso: FileBytes?) {
        // isLoading is set before the launch, so a second submit made while the first is still
        // running returns here.
        if (_state.value.isLoading) return
        _state.update { it.copy(isLoading = true, error = null) }

        viewModelScope.launch {
            when (val result = repo.uploadPiece(UploadPiecePayload(type, numero, recto, verso))) {
                is ApiResult.Success -> _state.update {
                    it.copy(isLoading = false, submitted = true)
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(isLoading = false, error = result.error)
                }
            }
        }
    }

    fun reset() {
        // Restores every default, which clears submitted and any error so the form can be sent
        // again.
        _state.update { PieceUiState() }
    }
}
