/*
 * Shows a Material 3 date picker bound to the given DatePickerState, so any holder of that state
 * can read the chosen date, as the confirm button does.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
internal class DatePickerContent(
    private val pickerState: DatePickerState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        DatePicker(
            state = pickerState,
        )
    }
}
