/*
 * Draws a back-arrow icon as a composable function object, tinted with the primary color of the
 * color scheme given at construction.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class BackIcon(
    private val colors: ColorScheme,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // AutoMirrored flips the arrow in right-to-left layouts, and "Retour" is the content
        // description read by accessibility services.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = colors.primary)
    }
}
