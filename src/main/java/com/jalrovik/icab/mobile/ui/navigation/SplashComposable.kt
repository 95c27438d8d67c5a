/*
 * Shows SplashScreen as the start point: its start action opens the ONBOARDING_TYPE route and its
 * login action opens the LOGIN route.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalrovik.icab.mobile.ui.screens.SplashScreen

class SplashComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Neither callback pops the splash entry, so going back from onboarding or login returns
        // here.
        SplashScreen(
            onStart = { navController.navigate(Routes.ONBOARDING_TYPE) },
            onLogin = { navController.navigate(Routes.LOGIN) }
        )
    }
}
