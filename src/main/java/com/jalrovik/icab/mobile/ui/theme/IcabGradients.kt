package com.jalrovik.icab.mobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Shared gradient brushes for the iCab Ocean visual identity.
 */
object IcabGradients {

    /** Vertical surface gradient (deep → mid → bright). */
    @Composable
    fun oceanVertical(): Brush = remember {
        // remember keeps one brush per call site instead of allocating one on every recomposition.
        Brush.verticalGradient(
            listOf(Color(0xFF1E2761), Color(0xFF2C3B91), Color(0xFF4A6FFF), Color(0xFF67D5C8))
        )
    }

    /** Subtle, mostly transparent vertical gradient. */
    @Composable
    fun oceanSoftVertical(): Brush = remember {
        Brush.verticalGradient(
            listOf(
                Color(0xFF1E2761).copy(alpha = 0.08f),
                Color(0xFF4A6FFF).copy(alpha = 0.04f),
                Color(0xFF67D5C8).copy(alpha = 0.02f)
            )
        )
    }

    /** Radial glow that fades out from the brighter color. */
    @Composable
    fun oceanRadial(center: Offset = Offset.Unspecified): Brush = remember(center) {
        // Keyed on center so moving it builds a new brush. Unspecified centers the glow in the
        // drawing area. The last stop has alpha 0, so the glow fades out completely at the 600px
        // radius.
        Brush.radialGradient(
            colors = listOf(
                Color(0xFF67D5C8).copy(alpha = 0.35f),
                Color(0xFF4A6FFF).copy(alpha = 0.18f),
                Color(0xFF1E2761).copy(alpha = 0f)
            ),
            center = center,
            radius = 600f
        )
    }

    /** Card / button gradient (deep → mid diagonal). */
    @Composable
    fun cardOcean(): Brush = remember {
        // Default start and end run from the top-left to the bottom-right, which gives the
        // diagonal.
        Brush.linearGradient(
            listOf(Color(0xFF1E2761), Color(0xFF4A6FFF))
        )
    }

    /** Horizontal accent gradient. */
    @Composable
    fun sunrise(): Brush = remember {
        Brush.horizontalGradient(
            listOf(
                Color(0xFF7B6EE8),
                Color(0xFFA89BF0),
                Color(0xFF67D5C8)
            )
        )
    }
}
