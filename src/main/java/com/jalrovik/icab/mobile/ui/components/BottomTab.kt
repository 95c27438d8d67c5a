/*
 * Fixed set of five bottom navigation tabs, each pairing a French label with a filled Material
 * icon. Code iterating the entries sees them in declaration order, Home first and Profil last.
 */
package com.jalrovik.icab.mobile.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Sms
import androidx.compose.ui.graphics.vector.ImageVector

enum class BottomTab(val label: String, val icon: ImageVector) {
    Home("Accueil", Icons.Filled.Home),
    Suivi("Suivi", Icons.Filled.LocalTaxi),
    Historique("Historique", Icons.Filled.History),
    Messages("Messages", Icons.Filled.Sms),
    Profil("Profil", Icons.Filled.Person),
}
