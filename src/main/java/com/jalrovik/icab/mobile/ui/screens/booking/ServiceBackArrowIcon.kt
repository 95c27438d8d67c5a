package com.jalrovik.icab.mobile.ui.screens.booking

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ServiceBackArrowIcon(
    private val colors: ColorScheme,
) {
    @Composable
    fun Content() {
        // The auto-mirrored arrow flips in right-to-left layouts. "Retour" is the spoken label.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = colors.primary)
    }
}
