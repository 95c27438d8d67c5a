/*
 * Collects what is needed to finish account creation: the identity document type and number, one
 * or two photos of the document, and a password. These are held in local Compose state and only
 * passed to the OnboardingViewModel when the button is pressed. Two media pickers load the chosen
 * images into memory as FileBytes, and two private helpers draw the type chips and photo tiles.
 * The screen reads the view model state for loading, errors and the success message. When the
 * state reports the registration as done, it waits and then hands control back through
 * onRegistered.
 */
package com.jalrovik.icab.mobile.ui.screens.onboarding

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.ui.components.OnboardingScaffold
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.mobile.ui.theme.IcabStatusRejected
import com.jalrovik.icab.mobile.ui.theme.IcabStatusValidated
import com.jalrovik.icab.shared.core.CNI
import com.jalrovik.icab.shared.core.PASSEPORT
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * Finalisation de l'inscription :
 *  - Sélection du type ("Passeport" / "CNI") + numéro
 *  - Photo recto (passeport) ou recto + verso (CNI) via le sélecteur de médias
 *  - Mot de passe + bouton submitRegister
 *
 * Une fois l'inscription enregistrée, attend 2 s puis appelle [onRegistered].
 */
@Composable
fun RegisterFinalizeScreen(
    onRegistered: () -> Unit,
    onBack: () -> Unit,
    viewModel: OnboardingViewModel = koinInject(),
) {
    val theme = MaterialTheme.colorScheme
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Passeport is selected by default. This value decides whether a verso photo is asked for and
    // whether one is required.
    var pieceType by remember { mutableStateOf(PASSEPORT) }
    var pieceNumero by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Photos de la pièce choisies
    var rectoBytes by remember { mutableStateOf<FileBytes?>(null) }
    // Switching back to Passeport does not clear this value. The submit click passes it whatever
    // type is selected.
    var versoBytes by remember { mutableStateOf<FileBytes?>(null) }

    // The launcher is limited to images. A null uri means the user closed the picker, and the
    // current photo is kept.
    val rectoPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            // If the stream cannot be opened, runCatching turns the failure into null and nothing
            // changes, so the tile stays undone. The whole image is read into memory, and it is
            // always labelled as a JPEG named piece-recto.jpg, whatever format was picked.
            runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()?.use { stream ->
                rectoBytes = FileBytes(stream.readBytes(), "piece-recto.jpg", "image/jpeg")
            }
        }
    // Follows the same pattern as the recto picker but fills versoBytes. Only the Verso tile,
    // shown for CNI, launches it.
    val versoPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()?.use { stream ->
                versoBytes = FileBytes(stream.readBytes(), "piece-verso.jpg", "image/jpeg")
            }
        }

    // The effect is keyed on state.registered, so it restarts whenever that flag changes. If the
    // flag turns false, or the screen leaves composition during the 2 s delay, the coroutine is
    // cancelled and onRegistered is not called.
    LaunchedEffect(state.registered) {
        if (state.registered) {
            delay(2_000)
            viewModel.dismissSuccess()
            onRegistered()
        }
    }

    // The dialog is shown as long as successMessage is non-null. Both the OK button and dismissing
    // from outside call dismissSuccess.
    state.successMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissSuccess() },
            confirmButton = { TextButton(onClick = { viewModel.dismissSuccess() }) { Text("OK") } },
            title = { Text("Inscription envoyée") },
            text = { Text(msg) },
        )
    }

    // currentStep = 2 is the position this screen reports to the onboarding scaffold. The 16 dp
    // spacing applies between every child below.
    OnboardingScaffold(
        currentStep = 2,
        horizontalPadding = 24,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        androidx.compose.material3.IconButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.Start),
        ) {
            androidx.compose.material3.Icon(
                androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Retour",
                tint = theme.primary,
            )
        }
        Text("Finalisation", color = theme.onBackground, style = MaterialTheme.typography.displayLarge)
        Text(
            "Renseignez votre pièce d'identité et choisissez un mot de passe",
            color = theme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(8.dp))
        Text("Type de pièce", color = theme.onBackground, style = MaterialTheme.typography.titleMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.Top,
        ) {
            // Each chip gets weight 1f, so the two split the row width equally. Selecting one only
            // changes pieceType and keeps the photos already picked.
            PieceTypeChip(
                "Passeport",
                pieceType == PASSEPORT,
                { pieceType = PASSEPORT },
                Modifier.weight(1f),
            )
            PieceTypeChip("CNI", pieceType == CNI, { pieceType = CNI }, Modifier.weight(1f))
        }

        // Trimming happens on every keystroke. Typing "AB " immediately becomes "AB", so a space
        // can only stay inside the value if it is pasted there, as in "A B".
        OutlinedTextField(
            value = pieceNumero,
            onValueChange = { pieceNumero = it.trim() },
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

        Spacer(Modifier.height(4.dp))
        Text("Photo de la pièce", color = theme.onBackground, style = MaterialTheme.typography.titleMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.Top,
        ) {
            // The first tile always fills rectoBytes. Its label reads "Recto" for CNI and "Photo"
            // for Passeport.
            PieceFileTile(
                label = if (pieceType == CNI) "Recto" else "Photo",
                done = rectoBytes != null,
                onClick = { rectoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier.weight(1f),
            )
            // A second tile appears only for CNI, because that document needs both sides.
            if (pieceType == CNI) {
                PieceFileTile(
                    label = "Verso",
                    done = versoBytes != null,
                    onClick = { versoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(4.dp))
        Text("Mot de passe", color = theme.onBackground, style = MaterialTheme.typography.titleMedium)
        // Nothing is trimmed here. The 6-character minimum in the label is enforced only by
        // canSubmit below.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("6 caractères minimum") },
            singleLine = true,
            visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = theme.surface,
                unfocusedContainerColor = theme.surface,
                focusedBorderColor = IcabAccent,
                unfocusedBorderColor = theme.outline,
            ),
        )

        // The error comes from the view model state and stays visible until the state clears it.
        state.error?.let {
            Text(it.userMessage, color = IcabStatusRejected, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(8.dp))

        // The value is recomputed on each recomposition. For example, with CNI, number "X1",
        // password "abcdef", recto set and verso null, the result is false because the last clause
        // fails. The same inputs with Passeport give true.
        val canSubmit =
            pieceNumero.isNotBlank() &&
                password.length >= 6 &&
                rectoBytes != null &&
                (pieceType != CNI || versoBytes != null)

        // The elvis return is needed because a delegated var cannot be smart-cast, even though
        // canSubmit already guarantees that a recto is present. The piece and the password are
        // handed to the view model before submitRegister is called, all in the same click.
        PrimaryButton(
            text = "Créer mon compte",
            onClick = {
                val recto = rectoBytes ?: return@PrimaryButton
                viewModel.setPiece(pieceType, pieceNumero, recto, versoBytes)
                viewModel.setPassword(password)
                viewModel.submitRegister()
            },
            enabled = canSubmit,
            loading = state.isLoading,
            outlined = false,
        )
    }
}

/**
 * A selected chip gets the accent colour for its text and its 2 dp border, plus the surfaceVariant
 * background. An unselected chip uses the outline colour, a 1 dp border and the surface
 * background.
 */
@Composable
private fun PieceTypeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val theme = MaterialTheme.colorScheme
    val borderColor = if (selected) IcabAccent else theme.outline
    val borderWidth = if (selected) 2.dp else 1.dp
    val bg = if (selected) theme.surfaceVariant else theme.surface
    val txt = if (selected) IcabAccent else theme.onBackground
    Box(
        modifier = modifier
            .background(bg)
            .border(BorderStroke(borderWidth, borderColor))
            .clickable(onClick = onClick)
            .height(48.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = txt, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * When done is true, the tile switches to the validated colour for its border and text, uses a 2
 * dp border, and shows a check icon on the right.
 */
@Composable
private fun PieceFileTile(
    label: String,
    done: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val theme = MaterialTheme.colorScheme
    val borderColor = if (done) IcabStatusValidated else theme.outline
    val borderWidth = if (done) 2.dp else 1.dp
    val textColor = if (done) IcabStatusValidated else theme.onBackground
    Row(
        modifier = modifier
            .background(theme.surface)
            .border(BorderStroke(borderWidth, borderColor))
            .clickable(onClick = onClick)
            .height(56.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Text(label, color = textColor, style = MaterialTheme.typography.titleMedium)
        // The icon has a null contentDescription. Accessibility services therefore read only the
        // label, and the done state is shown visually alone.
        if (done) {
            androidx.compose.material3.Icon(
                androidx.compose.material.icons.Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = IcabStatusValidated,
            )
        }
    }
}
