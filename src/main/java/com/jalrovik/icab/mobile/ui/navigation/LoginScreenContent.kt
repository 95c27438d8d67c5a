/*
 * Adapts LoginScreen to navigation by turning its three callbacks into NavHostController calls.
 * Each lambda is wrapped in remember keyed on the controller, so recompositions reuse it until a
 * different controller arrives.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrovik.icab.mobile.ui.screens.LoginScreen

class LoginScreenContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LoginScreen(
            onAuthenticated = remember(navController) {
                {
                    navController.navigate(Routes.HOME) {
                        // SPLASH and every entry above it are dropped before HOME is pushed, so
                        // neither login nor splash stays below HOME for back to reach.
                        popUpTo(Routes.SPLASH) { inclusive = true }
                    }
                }
            },
            onBack = remember(navController) { { navController.popBackStack() } },
            onForgotPassword = remember(navController) { { navController.navigate(Routes.FORGOT_PASSWORD) } },
        )
    }
}
