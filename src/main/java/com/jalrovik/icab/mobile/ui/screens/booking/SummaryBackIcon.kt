/*
 * Supplies the summary header's back arrow, tinted with the primary colour of the given
 * ColorScheme, as a composable function object.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Retour du header.
internal class SummaryBackIcon(private val colors: ColorScheme) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description gives screen readers a label.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = colors.primary)
    }
}
