/*
 * Draws a full-width band filled with the theme's surfaceVariant colour and centres a
 * primary-tinted location pin in it through IconHero. The pin scales with the band height up to a
 * fixed cap.
 */
package com.jalrovik.icab.mobile.ui.illustrations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jalrovik.icab.mobile.ui.components.IconHero

import kotlin.ranges.coerceAtMost

@Composable
fun MapPinPulseIllustration(modifier: Modifier = Modifier, height: Dp = 220.dp) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // The pin size is the band height capped at 160.dp. The default of 220.dp gives 160.dp,
        // while a height of 120.dp gives 120.dp, so the pin never outgrows a short band.
        IconHero(
            icon = Icons.Filled.LocationOn,
            tint = MaterialTheme.colorScheme.primary,
            size = height.coerceAtMost(160.dp),
        )
    }
}
