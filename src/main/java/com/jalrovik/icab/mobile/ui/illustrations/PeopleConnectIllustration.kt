/*
 * Draws a full-width band with a centred group icon at a fixed 140.dp size. The icon's tint is
 * picked from the theme by the given PeopleTone and handed to IconHero.
 */
package com.jalrovik.icab.mobile.ui.illustrations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jalrovik.icab.mobile.ui.components.IconHero

@Composable
fun PeopleConnectIllustration(
    modifier: Modifier = Modifier,
    tone: PeopleTone = PeopleTone.Violet,
    height: Dp = 220.dp,
) {
    // Tone maps to the palette's primary/secondary accents.
    val tint = when (tone) {
        // The when covers every PeopleTone value with no else branch, so adding a new tone stops
        // compilation until it gets a branch here.
        PeopleTone.Violet -> MaterialTheme.colorScheme.primary
        PeopleTone.Cyan -> MaterialTheme.colorScheme.secondary
        // Pink resolves to primary just like Violet. So the default tone and Pink draw the same
        // tint, and only Cyan changes it.
        PeopleTone.Pink -> MaterialTheme.colorScheme.primary
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.Center,
    ) {
        IconHero(
            icon = Icons.Filled.Group,
            tint = tint,
            size = 140.dp,
        )
    }
}
