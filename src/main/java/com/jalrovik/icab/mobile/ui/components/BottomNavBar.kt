package com.jalrovik.icab.mobile.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Barre d'onglets du bas ; avec [homeRaised], l'icône de l'accueil est agrandie. */
@Composable
fun BottomNavBar(selected: BottomTab, onSelect: (BottomTab) -> Unit, homeRaised: Boolean = true) {
    NavigationBar {
        BottomTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == selected,
                onClick = { onSelect(tab) },
                icon = { Icon(tab.icon, contentDescription = null, modifier = Modifier.size(if (homeRaised && tab == BottomTab.Home) 32.dp else 24.dp)) },
                label = { Text(tab.label) },
            )
        }
    }
}
