/*
 * Shows MaPieceScreen and pops the back stack when it asks to go back; the back stack entry and
 * animation scope are not read.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalrovik.icab.mobile.ui.screens.MaPieceScreen

class MaPieceComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Popping returns to whichever route pushed this one.
        MaPieceScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
