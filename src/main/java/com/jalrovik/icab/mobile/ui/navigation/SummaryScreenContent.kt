/*
 * Connects SummaryScreen to navigation. Confirm pushes BOOKING_VEHICLE on top of the summary, and
 * back pops a single entry.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrovik.icab.mobile.ui.screens.booking.SummaryScreen

class SummaryScreenContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        SummaryScreen(
            onConfirm = remember(navController) { { navController.navigate(Routes.BOOKING_VEHICLE) } },
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
