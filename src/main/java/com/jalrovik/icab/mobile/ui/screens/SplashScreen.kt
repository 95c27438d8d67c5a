/*
 * Draws the welcome screen: a gradient hero area with a greeting and the large logo, above a
 * rounded panel with a tagline, page dots and two actions. The screen holds no state of its own.
 * "Commencer" calls the caller's onStart and "J'ai déjà un compte" calls onLogin, so the caller
 * decides where each action leads. The outer column pads its bottom by the navigation bar inset,
 * so the buttons stay clear of the system bar.
 */
package com.jalrovik.icab.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.ui.components.IcabLogo
import com.jalrovik.icab.mobile.ui.components.IcabLogoSize
import com.jalrovik.icab.mobile.ui.components.PageDots
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.mobile.ui.theme.IcabBlueMarine
import com.jalrovik.icab.mobile.ui.theme.IcabBlueMarineDark

@Composable
fun SplashScreen(onStart: () -> Unit, onLogin: () -> Unit) {
    val c = MaterialTheme.colorScheme
    // The inset is read from the current window on each composition, so a reported 24.dp is used
    // as is and bottomPad follows any change in the bar.
    val rawBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Fall back to a fixed bottom inset when the navigation bar reports none
    val bottomPad = if (rawBottom <= 0.dp) 48.dp else rawBottom
    // The bottom panel is measured at its natural height first, then the weighted hero box fills
    // whatever height remains, which keeps the panel pinned to the bottom.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.surface)
            .padding(bottom = bottomPad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With no start or end given, linearGradient runs diagonally across the whole box, from
        // dark blue at the top-left to the accent colour at the bottom-right.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(
                    Brush.linearGradient(
                        listOf(IcabBlueMarineDark, IcabBlueMarine, IcabAccent)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "Bienvenue",
                    color = c.onPrimary,
                    style = MaterialTheme.typography.displayLarge
                )
                Spacer(Modifier.height(32.dp))
                IcabLogo(IcabLogoSize.HERO_EXTRA_LARGE)
            }
        }

        // Clip comes before background so the surface fill gets the rounded top corners; padding
        // comes after background, so the 28.dp inset sits inside the filled area.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .background(c.surface)
                .padding(horizontal = 28.dp, vertical = 28.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "Votre taxi à portée de main\nà Niamey et partout au Niger",
                    color = c.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(16.dp))
                PageDots(0, 3)
                Spacer(Modifier.height(20.dp))
                // Both callbacks are passed straight through, so a tap runs the caller's lambda
                // with nothing in between.
                PrimaryButton("Commencer", onStart)
                Spacer(Modifier.height(6.dp))
                TextButton(onClick = onLogin) { Text("J'ai déjà un compte") }
            }
        }
    }
}
