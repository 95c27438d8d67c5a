/*
 * Shows ServiceLocationScreen, going forward to the BOOKING_LIEUX route on continue and popping
 * the back stack on back.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalrovik.icab.mobile.ui.screens.booking.ServiceLocationScreen

class ServiceLocationComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Continue leads to the same BOOKING_LIEUX route as the taxi screen does, so both services
        // share the steps that follow.
        ServiceLocationScreen(
            onContinue = { navController.navigate(Routes.BOOKING_LIEUX) },
            onBack = { navController.popBackStack() }
        )
    }
}
