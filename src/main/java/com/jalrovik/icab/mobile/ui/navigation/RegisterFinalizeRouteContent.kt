/*
 * Binds the registration finalize screen to navigation. On success the whole back stack is
 * replaced by home; on Back it pops when an entry exists, and otherwise discards the pending
 * registration in the onboarding view model before restarting at splash.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrovik.icab.mobile.ui.screens.onboarding.RegisterFinalizeScreen
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel

internal class RegisterFinalizeRouteContent(
    private val navController: NavHostController,
    private val model: OnboardingViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        RegisterFinalizeScreen(
            onRegistered = {
                navController.navigate(Routes.HOME) {
                    // Popping up to the graph id inclusively removes every existing entry, so Back
                    // from home cannot reach onboarding or this screen.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            },
            onBack = {
                // Nothing to go back to: drop the pending registration and restart from the splash.
                if (!navController.popBackStack()) {
                    model.discardRegistration()
                    navController.navigate(Routes.SPLASH) {
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                }
            },
        )
    }
}
