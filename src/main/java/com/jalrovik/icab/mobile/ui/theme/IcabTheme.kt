package com.jalrovik.icab.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Plain values, not composable getters: map code reads them outside composition.
val IcabBlueMarineDark = Color(0xFF1E2761)
val IcabBlueMarine = Color(0xFF2C3B91)
val IcabAccent = Color(0xFF4A6FFF)
val IcabStatusPending = Color(0xFFD97706)
val IcabStatusRejected = Color(0xFFDC2626)
val IcabStatusValidated = Color(0xFF16A34A)

/** Couleur d'un statut de course : en attente, terminée, annulée, sinon en cours. */
fun courseStatusColor(status: String): Color = when (status.uppercase().filter { it != '_' }) {
    "PENDING" -> IcabStatusPending
    "COMPLETED" -> IcabStatusValidated
    "CANCELED", "CANCELLED" -> IcabStatusRejected
    else -> IcabAccent
}

/** Thème Material 3 de l'app, aux couleurs iCab. */
@Composable
fun IcabTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = IcabAccent,
            onPrimary = Color.White,
            secondary = IcabBlueMarine,
            onSecondary = Color.White,
            tertiary = IcabBlueMarineDark,
            error = IcabStatusRejected,
        ),
        content = content,
    )
}
