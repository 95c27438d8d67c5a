/*
 * Fixed square side lengths for the logo, from 48 dp for SMALL up to 256 dp for HERO_EXTRA_LARGE.
 */
package com.jalrovik.icab.mobile.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class IcabLogoSize(val dp: Dp) {
    SMALL(48.dp),
    MEDIUM(96.dp),
    LARGE(140.dp),
    HERO(180.dp),
    HERO_EXTRA_LARGE(256.dp),
}
