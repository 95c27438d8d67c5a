/*
 * Collects the account holder's name for the first onboarding step. The label switches between a
 * person's and a company's name from the draft's account type. On Next, the name is written to the
 * shared view model before navigating, and the flag passed to onNavigate tells the caller which
 * step follows.
 */
package com.jalrovik.icab.mobile.ui.screens.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.R
import com.jalrovik.icab.mobile.ui.components.OnboardingScaffold
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingValues
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel
import org.koin.compose.koinInject

/**
 * Nom du client, ou de l'entreprise. [onNavigate] reçoit vrai pour un particulier, qui passe par
 * l'étape du genre ; une entreprise va directement au téléphone.
 */
@Composable
fun OnboardingIdentiteScreen(
    onNavigate: (Boolean) -> Unit,
    viewModel: OnboardingViewModel = koinInject(),
) {
    val state by viewModel.state.collectAsState()
    // True for every typeCompte other than TYPE_ENTREPRISE, including an unset one, so a draft
    // without a type is treated as a private person.
    val isParticulier = state.draft.typeCompte != OnboardingValues.TYPE_ENTREPRISE
    // remember has no key, so the field is seeded from the draft only once. Later draft changes do
    // not overwrite what the user typed.
    var noms by remember { mutableStateOf(state.draft.noms ?: "") }
    OnboardingScaffold(currentStep = 0, topPadding = 32) {
        OutlinedTextField(
            value = noms,
            onValueChange = { noms = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(if (isParticulier) R.string.identity_full_name else R.string.identity_company_name)) },
            singleLine = true,
        )
        Spacer(Modifier.height(24.dp))
        // setNoms runs before onNavigate so the next screen finds the name in the draft. The name
        // is stored as typed, untrimmed.
        PrimaryButton(stringResource(R.string.action_next), {
            viewModel.setNoms(noms)
            // The button is enabled only while the name is not blank, so an empty or
            // whitespace-only name never reaches setNoms.
            onNavigate(isParticulier)
        }, enabled = noms.isNotBlank())
    }
}
