/*
 * Renders the phone-and-password login form as a view of the model's state, redrawing on each
 * state change. Every edit and the submit tap go straight back to the model through its handlers,
 * so the screen keeps no input of its own. A keyed effect watches the authenticated flag and hands
 * navigation to the caller, while any error is shown as a line of text under the fields.
 */
package com.jalrovik.icab.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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
import com.jalrovik.icab.shared.presentation.auth.LoginViewModel
import org.koin.compose.koinInject

/**
 * Écran de connexion. Délègue la logique à [LoginViewModel].
 * Le bouton n'est actif que si le téléphone et le mot de passe sont
 * non vides. Lien « Mot de passe oublié ? » → [onForgotPassword].
 */
@Composable
fun LoginScreen(
    onAuthenticated: () -> Unit,
    onBack: () -> Unit,
    onForgotPassword: () -> Unit = {},
    model: LoginViewModel = koinInject(),
) {
    val colors = MaterialTheme.colorScheme
    // collectAsState with no initial value works on a StateFlow, so the first composition already
    // has the current value and each later emission triggers a recomposition.
    val state by model.state.collectAsState()

    // Keyed on the flag, the effect restarts only when the flag changes value, so onAuthenticated
    // runs once per false-to-true change rather than on every recomposition; if the flag is
    // already true on first composition, it runs immediately.
    LaunchedEffect(state.authenticated) {
        if (state.authenticated) onAuthenticated()
    }

    // The column scrolls so the fields stay reachable once imePadding adds the on-screen
    // keyboard's inset below them.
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
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = colors.primary)
        }
        IcabLogo(IcabLogoSize.MEDIUM, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(8.dp))
        Text("Connexion", modifier = Modifier.align(Alignment.CenterHorizontally), color = colors.onBackground, style = MaterialTheme.typography.displayLarge)
        Text("Connectez-vous avec votre numéro de téléphone", modifier = Modifier.align(Alignment.CenterHorizontally), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(8.dp))
        // The field shows state.telephoneRaw and sends every edit through the model, so the text
        // on screen is always whatever the model stored.
        PhoneNumberField(value = state.telephoneRaw, onValueChange = model::onTelephoneChange)
        // PasswordVisualTransformation only masks the displayed characters, so state.password
        // still holds the plain text the user typed.
        OutlinedTextField(
            value = state.password,
            onValueChange = model::onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Mot de passe") },
            shape = RoundedCornerShape(14.dp),
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
                focusedBorderColor = IcabAccent,
                unfocusedBorderColor = colors.outline,
            ),
        )

        Text(
            "Mot de passe oublié ?",
            modifier = Modifier.align(Alignment.End).clickable(onClick = onForgotPassword),
            color = IcabAccent,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The message line is present only while state.error is non-null and disappears once the
        // model clears it.
        state.error?.let {
            Text(it.userMessage, color = IcabStatusRejected, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(32.dp))
        // isNotBlank also rejects whitespace, so a password of three spaces keeps the button
        // disabled just as an empty one does.
        PrimaryButton(
            text = "Se connecter",
            enabled = state.telephoneRaw.isNotBlank() && state.password.isNotBlank(),
            loading = state.isLoading,
            onClick = model::submit,
        )
    }
}
