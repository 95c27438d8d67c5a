/*
 * Runs a two-step password reset screen on top of the state of PasswordResetViewModel. In the
 * Phone step the user enters a phone number and asks for a code; in the OtpAndPassword step the
 * user enters the code and a new password twice and confirms the reset. Every field change and
 * every button press goes to the view model. The screen only reads the current state and draws it.
 * When resetDone turns true, a delayed effect dismisses the success state and then calls
 * onResetDone, which hands control back to the caller.
 */
package com.jalrovik.icab.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.ui.components.IcabLogo
import com.jalrovik.icab.mobile.ui.components.IcabLogoSize
import com.jalrovik.icab.mobile.ui.components.PhoneNumberField
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.mobile.ui.theme.IcabStatusRejected
import com.jalrovik.icab.shared.core.OTP_CODE_LENGTH
import com.jalrovik.icab.shared.presentation.auth.PasswordResetStep
import com.jalrovik.icab.shared.presentation.auth.PasswordResetViewModel
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * The view model comes from Koin unless a caller passes one. onBack is wired only to the back
 * icon, and onResetDone is called only from the delayed effect below.
 */
@Composable
fun ForgotPasswordScreen(
    onResetDone: () -> Unit,
    onBack: () -> Unit,
    viewModel: PasswordResetViewModel = koinInject(),
) {
    val colors = MaterialTheme.colorScheme
    // The delegated state is read again on each recomposition. Lambdas such as the button's
    // onClick read it when they run, so they see the step at that moment.
    val state by viewModel.state.collectAsState()

    // Leave the screen shortly after a successful reset
    LaunchedEffect(state.resetDone) {
        // This guard is needed because the effect also runs on first composition, when resetDone
        // is normally false.
        if (state.resetDone) {
            delay(2000)
            // The success state is dismissed before onResetDone runs, so the view model is told
            // before control leaves the screen.
            viewModel.dismissSuccess()
            onResetDone()
        }
    }

    // The dialog is drawn only while successMessage is non-null. Tapping OK and tapping outside
    // both route to dismissSuccess, so the dialog stays until the view model's state stops
    // carrying a message.
    state.successMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissSuccess() },
            confirmButton = { TextButton(onClick = { viewModel.dismissSuccess() }) { Text("OK") } },
            title = { Text("Succès") },
            text = { Text(message) },
        )
    }

    // imePadding sits inside the vertically scrolling column. When the keyboard opens, the lower
    // fields and the button can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Retour",
                tint = colors.primary,
            )
        }

        IcabLogo(size = IcabLogoSize.MEDIUM, modifier = Modifier.align(Alignment.CenterHorizontally))

        Spacer(Modifier.height(8.dp))

        Text(
            text = "Mot de passe oublié",
            style = MaterialTheme.typography.displayLarge,
            color = colors.onBackground,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        // These `when` expressions over PasswordResetStep must be exhaustive. Adding a step means
        // updating this subtitle, the field block, and the button's text, action and enabled rule.
        Text(
            text = when (state.step) {
                PasswordResetStep.Phone -> "Entrez votre numéro pour recevoir un code de vérification"
                PasswordResetStep.OtpAndPassword -> "Entrez le code reçu et votre nouveau mot de passe"
            },
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )

        Spacer(Modifier.height(8.dp))

        when (state.step) {
            PasswordResetStep.Phone -> {
                PhoneNumberField(
                    value = state.telephone,
                    onValueChange = viewModel::onTelephoneChange,
                )
            }
            PasswordResetStep.OtpAndPassword -> {
                // Nothing here limits the code's length. The button only enables when the code is
                // exactly OTP_CODE_LENGTH characters long.
                OutlinedTextField(
                    value = state.otpCode,
                    onValueChange = viewModel::onOtpChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Code de vérification") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = IcabAccent,
                        unfocusedBorderColor = colors.outline,
                        focusedContainerColor = colors.surface,
                        unfocusedContainerColor = colors.surface,
                    ),
                )
                OutlinedTextField(
                    value = state.password,
                    onValueChange = viewModel::onPasswordChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nouveau mot de passe") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = IcabAccent,
                        unfocusedBorderColor = colors.outline,
                        focusedContainerColor = colors.surface,
                        unfocusedContainerColor = colors.surface,
                    ),
                )
                // The mismatch hint appears only once the confirmation is non-empty. For example,
                // password "abc123" with confirmation "abc" shows the error, while an empty
                // confirmation shows nothing. The same condition drives isError below, so change
                // the two together.
                OutlinedTextField(
                    value = state.confirmPassword,
                    onValueChange = viewModel::onConfirmPasswordChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Confirmer le mot de passe") },
                    supportingText = if (state.confirmPassword.isNotEmpty() && state.confirmPassword != state.password) {
                        { Text("Les mots de passe ne correspondent pas") }
                    } else {
                        null
                    },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    isError = state.confirmPassword.isNotEmpty() && state.confirmPassword != state.password,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = IcabAccent,
                        unfocusedBorderColor = colors.outline,
                        focusedContainerColor = colors.surface,
                        unfocusedContainerColor = colors.surface,
                    ),
                )
            }
        }

        // The view model's error is shown below the fields in either step, using its userMessage
        // text.
        state.error?.let { error ->
            Text(error.userMessage, color = IcabStatusRejected, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(16.dp))

        PrimaryButton(
            text = when (state.step) {
                PasswordResetStep.Phone -> "Envoyer le code"
                PasswordResetStep.OtpAndPassword -> "Réinitialiser"
            },
            onClick = {
                when (state.step) {
                    PasswordResetStep.Phone -> viewModel.requestOtp()
                    PasswordResetStep.OtpAndPassword -> viewModel.confirmReset()
                }
            },
            enabled = when (state.step) {
                PasswordResetStep.Phone -> state.telephone.isNotBlank()
                PasswordResetStep.OtpAndPassword ->
                    state.otpCode.length == OTP_CODE_LENGTH &&
                    state.password.length >= 6 &&
                    state.password == state.confirmPassword
            },
            loading = state.isLoading,
        )
    }
}
