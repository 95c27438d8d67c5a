/*
 * Shows the dark logo drawable as a square whose side comes from the chosen IcabLogoSize, 140 dp
 * (LARGE) by default.
 */
package com.jalrovik.icab.mobile.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.jalrovik.icab.mobile.R

/** Logo JalroVik. Variante des tailles via [IcabLogoSize]. */
@Composable
fun IcabLogo(size: IcabLogoSize = IcabLogoSize.LARGE, modifier: Modifier = Modifier) {
    // The caller's modifier comes before size, so any size it already sets takes precedence.
    Image(
        painter = painterResource(R.drawable.logo_jalrovik_dark),
        contentDescription = "Logo JalroVik",
        modifier = modifier.size(size.dp),
    )
}
