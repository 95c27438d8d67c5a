/*
 * Shows CourseDetailScreen for the course id held in the back stack entry's arguments, and pops
 * the back stack when the screen asks to go back.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalrovik.icab.mobile.ui.screens.courses.CourseDetailScreen

class CourseDetailComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // With no arguments bundle or no "id" key, the screen gets an empty string instead of
        // null.
        val courseId = backStackEntry.arguments?.getString("id") ?: ""
        CourseDetailScreen(
            courseId = courseId,
            onBack = { navController.popBackStack() }
        )
    }
}
