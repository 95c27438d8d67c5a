package com.jalrovik.icab.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.ui.formatDateHeure
import com.jalrovik.icab.shared.presentation.messages.MessagesViewModel
import org.koin.compose.koinInject

/** Onglet Messages : les messages envoyés au client, les plus récents d'abord. */
@Composable
fun MessagesScreen(viewModel: MessagesViewModel = koinInject()) {
    val state by viewModel.state.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadMessages() }
    Column(Modifier.fillMaxSize()) {
        TabHeader("Messages", "Vos notifications")
        when {
            state.isLoading && state.messages.isEmpty() -> TabCenteredBox { CircularProgressIndicator() }
            state.error != null && state.messages.isEmpty() -> TabCenteredBox {
                ErrorRetry(state.error!!, retryLabel = "Réessayer") { viewModel.loadMessages() }
            }
            state.messages.isEmpty() -> TabCenteredBox {
                EmptyHint(Icons.Filled.Sms, "Aucun message", "Les nouvelles de vos courses s'afficheront ici.")
            }
            else -> LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(state.messages, key = { it.id }) { message ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(message.titre, fontWeight = FontWeight.SemiBold)
                            Text(message.contenu, style = MaterialTheme.typography.bodyMedium)
                            Text(formatDateHeure(message.createdAt), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}
