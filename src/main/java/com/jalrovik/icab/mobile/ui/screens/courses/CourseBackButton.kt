/*
 * Draws an arrow-back icon button that calls the supplied onBack callback when tapped.
 */
package com.jalrovik.icab.mobile.ui.screens.courses

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Bouton retour en haut à gauche du détail course. */
internal class CourseBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The description "Retour" is what screen readers announce for the icon.
            Icon(Icons.Filled.ArrowBack, contentDescription = "Retour")
        }
    }
}
