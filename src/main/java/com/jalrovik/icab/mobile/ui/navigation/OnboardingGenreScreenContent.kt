/*
 * Connects OnboardingGenreScreen to navigation through a single continue callback that pushes
 * ONBOARDING_PHONE. Nothing is popped, so this entry stays below and back returns here.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrovik.icab.mobile.ui.screens.onboarding.OnboardingGenreScreen

class OnboardingGenreScreenContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The lambda is remembered per controller, so recompositions pass the same instance.
        OnboardingGenreScreen(
            onContinue = remember(navController) {
                { navController.navigate(Routes.ONBOARDING_PHONE) }
            },
        )
    }
}
