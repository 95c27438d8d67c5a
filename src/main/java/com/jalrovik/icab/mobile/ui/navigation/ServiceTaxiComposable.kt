/*
 * Shows ServiceTaxiScreen, going forward to the BOOKING_LIEUX route on continue and popping the
 * back stack on back.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalrovik.icab.mobile.ui.screens.booking.ServiceTaxiScreen

class ServiceTaxiComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Navigate pushes a new entry without popping this one, so going back from the next step
        // returns to this screen.
        ServiceTaxiScreen(
            onContinue = { navController.navigate(Routes.BOOKING_LIEUX) },
            onBack = { navController.popBackStack() }
        )
    }
}
