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
        // Once the password is reset, "splash" is kept but everything above it is dropped. This
        // screen and the earlier login entry are removed, leaving one fresh login above splash.
        ForgotPasswordScreen(
            onResetDone = remember(navController) { { navController.navigate(Routes.LOGIN) { popUpTo(Routes.SPLASH) { inclusive = false } } } },
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
