/*
 * Gives OnboardingPhoneScreen two exits, both plain pushes that keep this screen on the back
 * stack. Each callback is remembered per controller, so recompositions reuse the same lambdas.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrovik.icab.mobile.ui.screens.onboarding.OnboardingPhoneScreen

class OnboardingPhoneScreenContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Continue leads to ONBOARDING_OTP, while skip jumps to ONBOARDING_FINALIZE. The OTP step
        // is bypassed only through onSkip.
        OnboardingPhoneScreen(
            onContinue = remember(navController) {
                { navController.navigate(Routes.ONBOARDING_OTP) }
            },
            onSkip = remember(navController) {
                { navController.navigate(Routes.ONBOARDING_FINALIZE) }
            },
        )
    }
}
