/*
 * Renders the client's identity-document screen from two state flows: the session's authenticated
 * user, which carries the piece status and stored piece, and the PieceViewModel's submission
 * state. MaPieceScreen derives isValidated and canSubmit from both and shows exactly one of four
 * blocks: validated message, post-submit confirmation, pending message, or the submission form.
 * The form keeps the document type, number and picked image bytes in remembered local state, reads
 * photos from the system photo picker into FileBytes, and passes them to viewModel.submit.
 * PieceImagePreview fetches already-stored photos through ClientRepository, while StatusBanner,
 * PieceChoice and PieceFile only draw what the caller hands them.
 */
package com.jalrovik.icab.mobile.ui.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.mobile.ui.theme.IcabStatusPending
import com.jalrovik.icab.mobile.ui.theme.IcabStatusRejected
import com.jalrovik.icab.mobile.ui.theme.IcabStatusValidated
import com.jalrovik.icab.shared.core.CNI
import com.jalrovik.icab.shared.core.PASSEPORT
import com.jalrovik.icab.shared.core.PIECE_REJETEE
import com.jalrovik.icab.shared.core.PIECE_VALIDEE
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.presentation.piece.PieceViewModel
import java.util.Locale
import org.koin.compose.koinInject

/**
 * Identity piece screen:
 *  - Status banner + rejection reason when rejected.
 *  - When the client can (re)submit (rejected/no doc): document type picker
 *    (Passeport/CNI), piece number, front (+ verso for CNI), "Envoyer pour validation".
 *  - Once validated: "Votre pièce est validée".
 */
@Composable
fun MaPieceScreen(
    onBack: () -> Unit,
    sessionManager: SessionManager = koinInject(),
    viewModel: PieceViewModel = koinInject(),
    repo: ClientRepository = koinInject(),
) {
    val theme = MaterialTheme.colorScheme
    val context = LocalContext.current
    // collectAsState recomposes the screen whenever either flow emits, so a session refresh after
    // review updates the status without leaving the screen.
    val sessionState by sessionManager.state.collectAsState()
    val state by viewModel.state.collectAsState()

    // When the session is not Authenticated, user is null, so status and piece are null too:
    // isValidated is false and piece?.photoRecto == null is true, which makes canSubmit true
    // unless the view model already reports a submission.
    val user = (sessionState as? SessionState.Authenticated)?.user
    val status = user?.statutPiece
    val piece = user?.pieceIdentite
    val isValidated = status == PIECE_VALIDEE
    val rejectionReason = piece?.raisonRejet
    // Example: a rejected status with a stored photo gives true, so the client can resubmit; any
    // other non-validated status with a stored recto gives false and the pending block shows; no
    // stored recto gives true whatever the status.
    val canSubmit = !isValidated && !state.submitted &&
        (status == PIECE_REJETEE || piece?.photoRecto == null)

    // Runs once when the screen enters composition, so a submitted flag or error left in the view
    // model's state by an earlier use doesn't immediately show the confirmation block or an old
    // error.
    LaunchedEffect(Unit) { viewModel.reset() }

    // Plain remember, not rememberSaveable, so these form values are lost on a configuration
    // change; Passeport is the default type.
    var documentType by remember { mutableStateOf(PASSEPORT) }
    // Seeded from the stored piece number only at first composition; later session updates don't
    // overwrite what the client typed.
    var numero by remember { mutableStateOf(user?.pieceIdentite?.numero ?: "") }
    var recto by remember { mutableStateOf<FileBytes?>(null) }
    var verso by remember { mutableStateOf<FileBytes?>(null) }

    // Returns null when nothing was picked or the stream can't be opened; the previous pick is then kept.
    fun readUri(uri: android.net.Uri?, fileName: String): FileBytes? {
        if (uri == null) return null
        // runCatching turns an exception from openInputStream into null, and a null stream also
        // ends in null; use closes the stream once the bytes are read.
        val bytes = runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()
            ?.use { it.readBytes() } ?: return null
        // The name and the image/jpeg MIME type are fixed whatever format the picker returned.
        return FileBytes(bytes, fileName, "image/jpeg")
    }
    // The picker hands back a null uri when the client cancels; readUri then returns null and the
    // let leaves the earlier recto in place.
    val rectoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        readUri(uri, "piece-recto.jpg")?.let { recto = it }
    }
    val versoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        readUri(uri, "piece-verso.jpg")?.let { verso = it }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.background)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = theme.primary)
            }
            Text("Ma pièce d'identité", color = theme.onBackground, style = MaterialTheme.typography.titleLarge)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The banner shows in every state, above the stored photos and the status-specific
            // block.
            StatusBanner(status, rejectionReason)

            // Previously submitted photos, shown before the status-specific block.
            if (piece?.photoRecto != null) {
                Text("Carte soumise", color = theme.onBackground, style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Both previews take weight 1f, so recto and verso split the row equally;
                    // without a verso url the recto fills the whole row.
                    PieceImagePreview(piece.photoRecto?.url, repo, Modifier.weight(1f))
                    piece.photoVerso?.url?.let { PieceImagePreview(it, repo, Modifier.weight(1f)) }
                }
            }

            when {
                // Branch order matters: validated wins over a fresh submission, and the submitted
                // confirmation wins over the status-based pending text, since the session status
                // may not have changed yet right after sending. The !canSubmit branch is reached
                // only for an unvalidated, unsubmitted piece that has a stored recto and is not
                // rejected.
                isValidated -> Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.VerifiedUser,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = IcabStatusValidated,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Votre pièce est validée. Vous pouvez réserver.",
                            color = theme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }

                // Shown after the view model reports a submission, replacing the form until reset
                // runs on a later visit.
                state.submitted -> {
                    Text(
                        "Pièce envoyée. Elle sera examinée par notre équipe ; vous serez notifié dès sa validation.",
                        color = theme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(4.dp))
                    PrimaryButton("Retour", onClick = onBack)
                }

                !canSubmit -> {
                    Text(
                        "Votre pièce est en cours de validation. Vous serez notifié dès qu'une décision sera prise.",
                        color = theme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(4.dp))
                    PrimaryButton("Retour", onClick = onBack)
                }

                else -> {
                    Text(
                        when (status) {
                            // A rejected status changes only this heading; the rest of the form is
                            // the same as for a first submission.
                            PIECE_REJETEE -> "Soumettez une nouvelle pièce"
                            else -> "Soumettez votre pièce d'identité"
                        },
                        color = theme.onBackground,
                        style = MaterialTheme.typography.titleMedium,
                    )

                    Text("Type de pièce", color = theme.onBackground, style = MaterialTheme.typography.titleSmall)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Switching type only changes documentType; photos already picked stay in
                        // recto and verso.
                        PieceChoice("Passeport", selected = documentType == PASSEPORT, onClick = { documentType = PASSEPORT }, modifier = Modifier.weight(1f))
                        PieceChoice("CNI", selected = documentType == CNI, onClick = { documentType = CNI }, modifier = Modifier.weight(1f))
                    }

                    OutlinedTextField(
                        value = numero,
                        onValueChange = { numero = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Numéro de la pièce") },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = theme.surface,
                            unfocusedContainerColor = theme.surface,
                            focusedBorderColor = IcabAccent,
                            unfocusedBorderColor = theme.outline,
                        ),
                    )

                    Text("Photo de la pièce", color = theme.onBackground, style = MaterialTheme.typography.titleSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Both labels open the same recto picker, so whichever photo is chosen
                        // here is stored in recto; the Verso tile exists only for CNI.
                        PieceFile(label = if (documentType == CNI) "Recto" else "Photo", selected = recto != null, onClick = { rectoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, modifier = Modifier.weight(1f))
                        if (documentType == CNI) {
                            PieceFile(label = "Verso", selected = verso != null, onClick = { versoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, modifier = Modifier.weight(1f))
                        }
                    }

                    // Errors from the view model are shown only inside the form branch.
                    state.error?.let {
                        Text(it.userMessage, color = IcabStatusRejected, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(4.dp))
                    // Enabled only with a non-blank number, a recto and, for CNI, a verso as well.
                    // Example: CNI with a recto alone stays disabled, while Passeport with a recto
                    // is enabled. recto?.let guards the call so submit never gets a null front
                    // image.
                    PrimaryButton(
                        "Envoyer pour validation",
                        onClick = { recto?.let { viewModel.submit(documentType, numero, it, verso) } },
                        enabled = numero.isNotBlank() && recto != null && (documentType != CNI || verso != null),
                        loading = state.isLoading,
                    )
                }
            }
        }
    }
}

/** Status + explanatory copy. */
@Composable
private fun StatusBanner(status: String?, rejectionReason: String?) {
    val theme = MaterialTheme.colorScheme
    // Uppercases with Locale.ROOT so the device language cannot change the letters, then strips
    // underscores, so "piece_rejetee" and "PIECEREJETEE" both give "PIECEREJETEE". A null or
    // unmatched status falls to the else branches: the pending colour with the "Pièce requise"
    // text.
    val key = status?.uppercase(Locale.ROOT)?.filter { it != '_' }
    val color = when (key) {
        "PIECEENATTENTE" -> IcabStatusPending
        "PIECEREJETEE" -> IcabStatusRejected
        "PIECEVALIDEE" -> IcabStatusValidated
        else -> IcabStatusPending
    }
    val title = when (key) {
        "PIECEENATTENTE" -> "En cours de validation"
        "PIECEREJETEE" -> "Pièce rejetée"
        "PIECEVALIDEE" -> "Pièce validée"
        else -> "Pièce requise"
    }
    val body = when (key) {
        "PIECEENATTENTE" -> "Votre pièce est en cours d'examen par notre équipe."
        "PIECEREJETEE" -> "Motif : " + (rejectionReason ?: "non précisé")
        "PIECEVALIDEE" -> "Votre identité est confirmée."
        else -> "Soumettez votre pièce d'identité pour pouvoir réserver."
    }
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.12f), shape)
            .border(BorderStroke(1.dp, color.copy(alpha = 0.4f)), shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = color, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(body, color = theme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Draws one option tile of the type picker. Selection is owned by the caller, and a click only
 * calls onClick. Clickable comes before height and padding, so the whole 48 dp tile, padding
 * included, reacts to touch.
 */
@Composable
private fun PieceChoice(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val theme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .background(if (selected) theme.surfaceVariant else theme.surface, shape)
            .border(BorderStroke(if (selected) 2.dp else 1.dp, if (selected) IcabAccent else theme.outline), shape)
            .clickable(onClick = onClick)
            .height(48.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) IcabAccent else theme.onBackground,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Thumbnail of an already-submitted piece, loaded through the repository.
 */
@Composable
private fun PieceImagePreview(url: String?, repo: ClientRepository, modifier: Modifier = Modifier) {
    val theme = MaterialTheme.colorScheme
    // Keyed on url, so a new url resets bytes and loading instead of briefly showing the previous
    // image.
    var bytes by remember(url) { mutableStateOf<ByteArray?>(null) }
    var loading by remember(url) { mutableStateOf(true) }
    // LaunchedEffect keyed on url cancels a load still running for an older url. A null url leaves
    // bytes null, which ends in the broken-image icon.
    LaunchedEffect(url) {
        loading = true
        bytes = url?.let { repo.loadPieceImage(it) }
        loading = false
    }
    val bitmap = remember(bytes) {
        // decodeByteArray returns null for bytes it can't decode, and runCatching covers
        // exceptions, so bad data yields a null bitmap rather than a crash.
        bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() }
    }
    val shape = MaterialTheme.shapes.small
    Box(
        modifier = modifier
            .height(150.dp)
            .background(theme.surfaceVariant, shape)
            .border(BorderStroke(1.dp, theme.outline), shape),
        contentAlignment = Alignment.Center,
    ) {
        // Checked in order: spinner while loading, then the image, and otherwise the broken icon,
        // which also covers a null url or no bytes returned.
        when {
            loading -> CircularProgressIndicator(color = IcabAccent, strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = "Aperçu de la pièce",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(4.dp),
            )
            else -> Icon(
                Icons.Filled.BrokenImage,
                contentDescription = "Aperçu indisponible",
                tint = theme.onSurfaceVariant,
                modifier = Modifier.size(28.dp),
            )
        }
    }
}

/** Photo pick row of the submission form. */
@Composable
private fun PieceFile(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val theme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier
            .background(theme.surface, shape)
            .border(BorderStroke(if (selected) 2.dp else 1.dp, if (selected) IcabStatusValidated else theme.outline), shape)
            .clickable(onClick = onClick)
            .height(56.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            label,
            color = if (selected) IcabStatusValidated else theme.onBackground,
            style = MaterialTheme.typography.titleMedium,
        )
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = IcabStatusValidated)
        }
    }
}
