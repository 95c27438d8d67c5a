/*
 * Routes OnboardingIdentiteScreen onward from one Boolean that the screen reports. The next step
 * is pushed without popping anything, so back returns to this screen.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrovik.icab.mobile.ui.screens.onboarding.OnboardingIdentiteScreen

class OnboardingIdentiteScreenContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        OnboardingIdentiteScreen(
            onNavigate = remember(navController) {
                { hasIdDocument: Boolean ->
                    if (hasIdDocument) {
                        navController.navigate(Routes.ONBOARDING_GENDER)
                    } else {
                        navController.navigate(Routes.ONBOARDING_PHONE)
                    }
                }
            },
        )
    }
}
