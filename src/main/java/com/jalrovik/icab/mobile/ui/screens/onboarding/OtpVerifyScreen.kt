/*
 * Composable screen where the user enters a one-time code, either by typing it or by having an
 * incoming SMS fill it in. The code lives in local text state, and submission is handed to the
 * shared onboarding view model. The view model's state then drives the loading indicator, the
 * error text, a success dialog and the move to the next screen. Once verification is flagged, an
 * effect waits 1.5 s, clears the success message and the flag, and only then calls onContinue. An
 * account-exists error adds a link to the login route.
 */
package com.jalrovik.icab.mobile.ui.screens.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.otp.SmsOtpListener
import com.jalrovik.icab.mobile.ui.components.OnboardingScaffold
import com.jalrovik.icab.mobile.ui.components.OtpInputField
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.illustrations.LockAuraIllustration
import com.jalrovik.icab.mobile.ui.theme.IcabStatusRejected
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.OTP_CODE_LENGTH
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * Écran OTP 6 chiffres. Écoute automatique du SMS entrant.
 */
@Composable
fun OtpVerifyScreen(
    onContinue: () -> Unit,
    onGoToLogin: () -> Unit = {},
    viewModel: OnboardingViewModel = koinInject(),
) {
    val colors = MaterialTheme.colorScheme
    val state by viewModel.state.collectAsState()

    // Kept with remember rather than in the view model, so it survives recomposition but not
    // activity recreation.
    var code by remember { mutableStateOf("") }

    // A code received by SMS is shown in the field and submitted at once, skipping the length
    // check that gates the button.
    SmsOtpListener { digits ->
        code = digits
        viewModel.submitOtp(digits)
    }

    // Laisse le message de succès visible 1,5 s avant de passer à l'écran suivant
    LaunchedEffect(state.otpVerified) {
        // The effect is keyed on the flag, so it restarts each time the flag changes and skips
        // when the flag is false.
        if (state.otpVerified) {
            delay(1500)
            viewModel.dismissSuccess()
            viewModel.consumeOtpVerified()
            onContinue()
        }
    }

    // The dialog stays open while successMessage is non-null; OK and tapping outside both clear
    // it.
    state.successMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissSuccess() },
            confirmButton = { TextButton(onClick = { viewModel.dismissSuccess() }) { Text("OK") } },
            title = { Text("Code validé") },
            text = { Text(msg) },
        )
    }

    OnboardingScaffold(currentStep = 2) {
        LockAuraIllustration()
        Spacer(Modifier.height(16.dp))
        Text("Entrez le code OTP", color = colors.onBackground, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text("6 chiffres reçus par SMS sur votre téléphone", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)

        Spacer(Modifier.height(24.dp))
        OtpInputField(code = code, onCodeChange = { code = it })

        state.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it.userMessage, color = IcabStatusRejected, style = MaterialTheme.typography.bodyMedium)
            // Only the account-exists error adds a button that leaves this flow for login.
            if (it is AppError.CompteExistant) {
                TextButton(onClick = onGoToLogin) {
                    Text("Aller à la connexion", fontWeight = FontWeight.Bold)
                }
            }
        }

        Spacer(Modifier.height(32.dp))
        // The button stays disabled until the code has exactly OTP_CODE_LENGTH characters, so a
        // 5-character entry cannot be submitted when the length is 6.
        PrimaryButton(
            text = "Vérifier le code",
            onClick = { viewModel.submitOtp(code) },
            enabled = code.length == OTP_CODE_LENGTH,
            loading = state.isLoading,
        )
    }
}
