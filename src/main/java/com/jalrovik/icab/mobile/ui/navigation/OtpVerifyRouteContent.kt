/*
 * Binds the OTP verification screen to navigation: continuing pushes the account finalization
 * route and the login link pushes the login route, so Back from either returns to this screen.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrovik.icab.mobile.ui.screens.onboarding.OtpVerifyScreen

internal class OtpVerifyRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        OtpVerifyScreen(
            onContinue = { navController.navigate(Routes.ONBOARDING_FINALIZE) },
            onGoToLogin = { navController.navigate(Routes.LOGIN) },
        )
    }
}
