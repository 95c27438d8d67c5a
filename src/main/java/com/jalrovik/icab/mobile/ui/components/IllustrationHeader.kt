/*
 * Picks a theme colour for the given tone and shows an IconHero in that tint, centred in a
 * full-width box that is 220.dp tall.
 */
package com.jalrovik.icab.mobile.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Step header pictogram: an [IconHero] tinted to the accent picked by [tone].
 */
@Composable
fun IllustrationHeader(
    icon: ImageVector,
    tone: IllustrationTone = IllustrationTone.Violet,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // Cyan uses the secondary colour, while Violet and Pink both use primary, so those two tones
    // look the same.
    val color = when (tone) {
        IllustrationTone.Cyan -> scheme.secondary
        IllustrationTone.Violet -> scheme.primary
        IllustrationTone.Pink -> scheme.primary
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(220.dp),
        contentAlignment = Alignment.Center,
    ) {
        // At 140.dp the icon is about 64.4.dp and the disc is 126.dp. The disc and halo keep
        // IconHero's theme defaults, and only the tint follows the tone.
        IconHero(
            icon = icon,
            size = 140.dp,
            tint = color,
        )
    }
}
