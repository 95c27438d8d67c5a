/*
 * Provides the Annuler (cancel) button for a time picker dialog.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TimePickerDismissButton(
    private val showTimePicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                showTimePicker.value = false
            },
            content = {
                Text("Annuler")
            },
        )
    }
}
