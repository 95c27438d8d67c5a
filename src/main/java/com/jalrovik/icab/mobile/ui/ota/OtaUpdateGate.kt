package com.jalrovik.icab.mobile.ui.ota

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.ota.OtaInstaller
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.shared.data.model.AppRelease
import com.jalrovik.icab.shared.presentation.ota.OtaViewModel
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Vérifie les mises à jour au démarrage. Une mise à jour obligatoire remplace l'app par un écran
 * bloquant ; une mise à jour facultative s'affiche dans un dialogue que l'on peut repousser.
 */
@Composable
fun OtaUpdateGate(
    viewModel: OtaViewModel = koinInject(),
    installer: OtaInstaller = koinInject(),
    content: @Composable () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    var installing by remember { mutableStateOf(false) }
    var installError by remember { mutableStateOf<String?>(null) }
    val install: (AppRelease) -> Unit = { release ->
        installing = true
        installError = null
        scope.launch {
            installer.install(release).onFailure { installError = it.message ?: "Installation impossible." }
            installing = false
        }
    }

    LaunchedEffect(Unit) { viewModel.check(System.currentTimeMillis()) }

    val release = state.available
    if (release != null && state.mandatory) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Mise à jour obligatoire", style = MaterialTheme.typography.headlineSmall)
            Text("La version ${release.versionName} est nécessaire pour continuer.", textAlign = TextAlign.Center)
            installError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            PrimaryButton("Mettre à jour", { install(release) }, loading = installing)
        }
        return
    }
    content()
    if (release != null && !state.dismissedForSession) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissForSession() },
            title = { Text("Mise à jour disponible") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("La version ${release.versionName} est disponible.")
                    release.releaseNotes?.let { Text(it) }
                    installError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(onClick = { install(release) }, enabled = !installing) { Text("Mettre à jour") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissForSession() }) { Text("Plus tard") } },
        )
    }
}
