/*
 * Provides the OK button for a time picker dialog. Clicking it copies the picker's hour and minute
 * into separate shared states, then closes the dialog by clearing the shared visibility flag.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class TimePickerConfirmButton(
    private val pickerState: TimePickerState,
    private val hour: MutableState<Int>,
    private val minute: MutableState<Int>,
    private val showTimePicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { 
                hour.value = pickerState.hour
                minute.value = pickerState.minute
                showTimePicker.value = false
            },
            content = {
                Text("OK")
            },
        )
    }
}
