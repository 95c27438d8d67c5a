/*
 * Draws the header's back arrow in the theme's primary colour as a composable lambda object, so it
 * can be passed wherever an icon slot is expected.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Retour du header.
internal class ServiceTaxiBackIcon(private val colors: ColorScheme) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The AutoMirrored arrow flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = colors.primary)
    }
}
