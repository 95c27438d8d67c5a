package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrovik.icab.mobile.ui.screens.ForgotPasswordScreen

class ForgotPasswordScreenContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Sending the code keeps "splash" but drops everything above it. This screen and the
        // earlier login entry are removed, leaving one fresh login above splash.
        ForgotPasswordScreen(
            onCodeSentBack = remember(navController) { { navController.navigate("login") { popUpTo("splash") { inclusive = false } } } },
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
