/*
 * Draws a full-width band of the given height and centres a lock icon in it. The icon is tinted
 * with the theme's secondary colour and handed to IconHero.
 */
package com.jalrovik.icab.mobile.ui.illustrations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jalrovik.icab.mobile.ui.components.IconHero

@Composable
fun LockAuraIllustration(modifier: Modifier = Modifier, height: Dp = 220.dp) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.Center,
    ) {
        // The icon size stays at 140.dp whatever height is passed. A height below that leaves the
        // box shorter than the icon.
        IconHero(
            icon = Icons.Filled.Lock,
            tint = MaterialTheme.colorScheme.secondary,
            size = 140.dp,
        )
    }
}
