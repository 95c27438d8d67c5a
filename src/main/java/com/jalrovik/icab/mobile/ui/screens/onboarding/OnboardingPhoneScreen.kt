package com.jalrovik.icab.mobile.ui.screens.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.ui.components.OnboardingScaffold
import com.jalrovik.icab.mobile.ui.components.PhoneNumberField
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.illustrations.PhoneWavesIllustration
import com.jalrovik.icab.mobile.ui.theme.IcabStatusRejected
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * Phone number input and OTP request.
 *
 * Two modes controlled by the ViewModel:
 *
 * - **OTP skipped** (`otpSkipped = true`): once the code request succeeds the
 *   screen navigates to [onSkip] right away.
 *
 * - **OTP enabled** (`otpSkipped = false`): the success message is shown in a
 *   dialog for a short time, then the screen navigates to [onContinue] so the
 *   user can enter the code they received.
 *
 * In both cases the auth state is read from [OnboardingViewModel.state].
 *
 * @param onContinue called after a real SMS was sent.
 * @param onSkip called when the OTP step is bypassed; defaults to [onContinue].
 * @param model the [OnboardingViewModel], injected by Koin by default.
 */
@Composable
fun OnboardingPhoneScreen(
    onContinue: () -> Unit,
    onSkip: () -> Unit = onContinue,
    model: OnboardingViewModel = koinInject(),
) {
    val c = MaterialTheme.colorScheme
    val state by model.state.collectAsState()
    var input by remember { mutableStateOf("") }

    // After the code request succeeds:
    // - OTP skipped → navigate immediately.
    // - Real SMS → show the success message briefly, then navigate.
    LaunchedEffect(state.otpSent) {
        // The effect also runs on first composition with otpSent false. The guard makes that pass,
        // and any later reset to false, do nothing.
        if (state.otpSent) {
            if (state.otpSkipped) {
                // Clearing otpSent before navigating keeps a relaunched effect from seeing true
                // again and navigating a second time.
                model.consumeOtpSent()
                onSkip()
            } else {
                // Give the user time to read the success message before navigating.
                delay(1500)
                // This closes the dialog even if the user never tapped OK. The dialog hides first,
                // otpSent is cleared next, and navigation comes last.
                model.dismissSuccess()
                model.consumeOtpSent()
                onContinue()
            }
        }
    }

    // Success dialog, shown while a success message is pending.
    val successMsg = state.successMessage
    // Dismissing here only clears the message. The effect is keyed on otpSent alone, so navigation
    // still follows the delay.
    if (successMsg != null) {
        AlertDialog(
            onDismissRequest = { model.dismissSuccess() },
            confirmButton = {
                TextButton(onClick = { model.dismissSuccess() }) {
                    Text("OK")
                }
            },
            title = { Text("Succès") },
            text = { Text(successMsg) },
        )
    }

    OnboardingScaffold(currentStep = 1, topPadding = 32) {
        PhoneWavesIllustration()
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Entrez votre numéro\nde téléphone",
            style = MaterialTheme.typography.titleLarge,
            color = c.onBackground,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Nous vous enverrons un code de vérification par SMS",
            style = MaterialTheme.typography.bodyMedium,
            color = c.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // The raw text lives only in this composable and is passed unchanged to submitTelephone.
        PhoneNumberField(value = input, onValueChange = { input = it })

        // The message stays under the field for as long as state.error is non-null.
        state.error?.let { err ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = err.userMessage,
                style = MaterialTheme.typography.bodyMedium,
                color = IcabStatusRejected,
            )
        }

        Spacer(Modifier.height(32.dp))
        // A blank input disables the button. Any further check of the number is left to
        // submitTelephone.
        PrimaryButton(
            text = "Recevoir le code par SMS",
            onClick = { model.submitTelephone(input) },
            loading = state.isLoading,
            enabled = input.isNotBlank(),
        )
    }
}
