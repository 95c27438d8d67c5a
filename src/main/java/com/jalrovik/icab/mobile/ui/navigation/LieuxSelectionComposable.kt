/*
 * Shows LieuxSelectionScreen, which goes forward to the booking summary route on continue and pops
 * the back stack on back.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalrovik.icab.mobile.ui.screens.booking.LieuxSelectionScreen

class LieuxSelectionComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Continue pushes the summary on top of this screen without removing it, so going back
        // from the summary returns here.
        LieuxSelectionScreen(
            onContinue = { navController.navigate(Routes.BOOKING_SUMMARY) },
            onBack = { navController.popBackStack() }
        )
    }
}
