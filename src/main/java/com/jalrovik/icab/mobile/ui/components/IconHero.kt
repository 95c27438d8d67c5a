/*
 * Draws a circular badge from three stacked layers: a halo circle at full size, a smaller disc on
 * top of it, and a tinted icon centred in the disc. Every dimension comes from the single size
 * parameter, so changing it scales the whole badge.
 */
package com.jalrovik.icab.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Outer halo + inner disc with a large tinted [icon]. */
@Composable
fun IconHero(
    icon: ImageVector,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    size: Dp = 132.dp,
    tint: Color = MaterialTheme.colorScheme.primary,
    discColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    haloColor: Color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.10f),
) {
    // The icon takes 46% of the outer size, so the default 132.dp gives about 60.7.dp.
    val iconSize = size * 0.46f
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // This layer is drawn first, so the disc paints over it and only a ring of halo stays
        // visible.
        Box(
            modifier = Modifier
                .size(size)
                .background(haloColor, CircleShape),
        )
        // The disc is 14.dp narrower than the halo, which leaves a 7.dp halo ring on each side.
        // For example, 132.dp gives a 118.dp disc.
        Box(
            modifier = Modifier
                .size(size - 14.dp)
                .background(discColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(iconSize),
                tint = tint,
            )
        }
    }
}
