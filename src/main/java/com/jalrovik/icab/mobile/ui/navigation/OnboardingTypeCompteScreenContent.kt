/*
 * Hands OnboardingTypeCompteScreen a single callback that pushes ONBOARDING_IDENTITY onto the back
 * stack. Nothing is popped, so back returns to this screen.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrovik.icab.mobile.ui.screens.onboarding.OnboardingTypeCompteScreen

class OnboardingTypeCompteScreenContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        OnboardingTypeCompteScreen(
            onNavigateToIdentity = remember(navController) {
                { navController.navigate(Routes.ONBOARDING_IDENTITY) }
            },
        )
    }
}
