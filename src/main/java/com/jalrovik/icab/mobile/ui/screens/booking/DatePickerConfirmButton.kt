/*
 * Provides the OK button for a date picker dialog. Clicking it copies the picker's selected date
 * into shared state, then closes the dialog by clearing the shared visibility flag.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class DatePickerConfirmButton(
    private val pickerState: DatePickerState,
    private val dateMillis: MutableState<Long>,
    private val showDatePicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                pickerState.selectedDateMillis?.let { ms ->
                    dateMillis.value = ms
                }
                showDatePicker.value = false
            },
            content = {
                Text("OK")
            },
        )
    }
}
