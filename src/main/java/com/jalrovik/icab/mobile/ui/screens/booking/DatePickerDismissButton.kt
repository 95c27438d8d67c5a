/*
 * Provides the Annuler (cancel) button for a date picker dialog.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DatePickerDismissButton(
    private val showDatePicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                showDatePicker.value = false
            },
            content = {
                Text("Annuler")
            },
        )
    }
}
