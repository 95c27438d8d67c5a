/*
 * Requests location permissions from a composable. At first composition it checks whether fine
 * location is granted and, if not, opens the system dialog. The grant result is never read.
 */
package com.jalrovik.icab.mobile.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** Demande la permission de localisation si elle n'est pas encore accordée. */
@Composable
fun RequestLocationPermission() {
    val context = LocalContext.current
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { /* résultat ignoré */ }
    // Keyed on Unit, so the check runs once each time this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Only fine location is checked, so a user holding just coarse location is still asked.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }
}
