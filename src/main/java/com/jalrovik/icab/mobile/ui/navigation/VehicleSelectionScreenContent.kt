/*
 * Finishes the booking steps by unwinding the back stack to HOME rather than pushing a new screen.
 * Back pops only this entry.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrovik.icab.mobile.ui.screens.booking.VehicleSelectionScreen

class VehicleSelectionScreenContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        VehicleSelectionScreen(
            onSearchDriver = remember(navController) {
                { navController.popBackStack(Routes.HOME, false) }
            },
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
