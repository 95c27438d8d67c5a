/*
 * Draws a right-pointing arrow with the content description "Valider", used as a validate icon.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ValidateIcon(
    private val colors: ColorScheme,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The onPrimary tint is the Material color meant for content drawn on top of the primary
        // color, which keeps the arrow visible on primary-colored surfaces.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Valider", tint = colors.onPrimary)
    }
}
