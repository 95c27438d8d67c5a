package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalrovik.icab.mobile.ui.screens.MainScreen

class MainComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The course route is built by Routes.courseDetail; each must match a route registered in
        // the graph.
        MainScreen(
            onTaxiSelected = { navController.navigate(Routes.SERVICE_TAXI) },
            onRentalSelected = { navController.navigate(Routes.SERVICE_LOCATION) },
            onCourseClick = { courseId ->
                navController.navigate(Routes.courseDetail(courseId))
            },
            onManagePiece = { navController.navigate(Routes.MA_PIECE) },
            onLoggedOut = {
                // Clear the whole back stack before returning to the splash screen
                navController.navigate(Routes.SPLASH) {
                    // Popping inclusively up to the graph's own id removes every entry, so splash
                    // becomes the only entry and Back from it leaves the graph.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
        )
    }
}
