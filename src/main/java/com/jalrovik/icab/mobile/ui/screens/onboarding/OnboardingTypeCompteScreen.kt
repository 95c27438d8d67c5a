/*
 * First onboarding step, where the user chooses between a private and a company account. Each
 * button writes the matching type to the shared onboarding view model and then goes to the
 * identity step. That step reads the type back to choose its label and its next step, so the type
 * must be set before navigating.
 */
package com.jalrovik.icab.mobile.ui.screens.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.mobile.R
import com.jalrovik.icab.mobile.ui.components.OnboardingScaffold
import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.components.SecondaryButton
import com.jalrovik.icab.mobile.ui.illustrations.PeopleConnectIllustration
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingValues
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel
import org.koin.compose.koinInject

/** Première étape de l'inscription : un compte de particulier ou d'entreprise. */
@Composable
fun OnboardingTypeCompteScreen(
    onNavigateToIdentity: () -> Unit,
    viewModel: OnboardingViewModel = koinInject(),
) {
    // Uses step 0, like the identity screen, so the progress shown does not advance between the
    // two.
    OnboardingScaffold(currentStep = 0, topPadding = 32) {
        PeopleConnectIllustration()
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.account_type_intro),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // The type is stored before navigating because OnboardingIdentiteScreen computes
        // isParticulier from state.draft.typeCompte when it composes.
        PrimaryButton(stringResource(R.string.account_type_individual), {
            viewModel.setTypeCompte(OnboardingValues.TYPE_PARTICULIER)
            onNavigateToIdentity()
        })
        Spacer(Modifier.height(16.dp))
        // Same order for the company path. Choosing again after going back simply overwrites the
        // stored type.
        SecondaryButton(stringResource(R.string.account_type_company), {
            viewModel.setTypeCompte(OnboardingValues.TYPE_ENTREPRISE)
            onNavigateToIdentity()
        })
    }
}
