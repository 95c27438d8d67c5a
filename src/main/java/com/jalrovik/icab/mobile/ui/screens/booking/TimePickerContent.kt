/*
 * Shows a Material 3 time picker bound to the given TimePickerState, where a confirm action
 * holding the same state reads the chosen hour and minute.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
internal class TimePickerContent(
    private val pickerState: TimePickerState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TimePicker(state = pickerState)
    }
}
