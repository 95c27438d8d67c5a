/*
 * Shows a modal on the phone where the user approves or refuses a sign-in requested from a
 * browser, driven by three state flows of the injected PairingListenerViewModel. Nothing is drawn
 * while no request is pending. The request's method picks the instruction text and the approval
 * buttons. Every button sends the request's sessionId back to the model, and all of them are
 * disabled while busy is true.
 */
package com.jalrovik.icab.mobile.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.shared.data.model.PairingMethod
import com.jalrovik.icab.shared.presentation.auth.PairingListenerViewModel
import org.koin.compose.koinInject

/**
 * Côté mobile : l'utilisateur approuve ou refuse une connexion demandée
 * depuis un navigateur.
 *
 * Le dialogue ne s'affiche que lorsqu'une demande est en attente dans le
 * [com.jalrovik.icab.shared.presentation.auth.PairingListenerViewModel].
 */
@Composable
fun PairingDialog(model: PairingListenerViewModel = koinInject()) {
    // collectAsState recomposes this function on each emission, so the dialog appears and
    // disappears as the model sets or clears the pending request.
    val pending by model.pending.collectAsState()
    val busy by model.busy.collectAsState()
    val error by model.error.collectAsState()

    // An early return when pending is null means the AlertDialog is never composed, so no empty
    // dialog is shown.
    val request = pending ?: return

    // onDismissRequest ignores outside taps and back presses, so the dialog only closes through a
    // refuse or approve call that makes the model clear pending.
    AlertDialog(
        onDismissRequest = { /* pas de fermeture accidentelle sur tap hors modal */ },
        confirmButton = {
            OutlinedButton(
                onClick = { model.reject(request.sessionId) },
                enabled = busy != true
            ) { Text("Refuser") }
        },
        title = { Text("Connexion sur navigateur") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // NUMBER_MATCH asks the user to pick the number shown on the browser, while the
                // other two methods share one generic message.
                Text(
                    text = when (request.method) {
                        PairingMethod.NUMBER_MATCH ->
                            "Tapez le chiffre identique à celui affiché sur le navigateur."
                        PairingMethod.PUSH_APPROVE, PairingMethod.QR_CODE ->
                            "Une connexion à votre compte est demandée depuis un navigateur."
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
                when (request.method) {
                    PairingMethod.NUMBER_MATCH -> {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each choice gets one button with weight 1f, so the buttons share the
                            // row equally, e.g. three choices each take a third of the width minus
                            // the 8.dp gaps. If choices is null, the row stays empty and only the
                            // refuse button is left.
                            request.choices?.forEach { number ->
                                Button(
                                    onClick = { model.approveNumber(request.sessionId, number) },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(64.dp),
                                    enabled = busy != true
                                ) {
                                    Text(
                                        text = number.toString(),
                                        style = MaterialTheme.typography.headlineMedium,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                    PairingMethod.PUSH_APPROVE -> {
                        Button(
                            onClick = { model.approvePush(request.sessionId) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = busy != true
                        ) { Text("Approuver") }
                    }
                    // QR_CODE approval is the same as PUSH_APPROVE: it calls approvePush with the
                    // session id.
                    PairingMethod.QR_CODE -> {
                        Button(
                            onClick = { model.approvePush(request.sessionId) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = busy != true
                        ) { Text("Approuver") }
                    }
                }
                if (error != null) {
                    // The !! is needed because a delegated local cannot be smart-cast after the
                    // null check.
                    Text(
                        text = error!!,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // While busy is true, the spinner row shows that a reply is being sent, and the
                // disabled buttons block a second reply for the same session.
                if (busy == true) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.size(8.dp))
                        Text(
                            text = "Envoi en cours…",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    )
}
