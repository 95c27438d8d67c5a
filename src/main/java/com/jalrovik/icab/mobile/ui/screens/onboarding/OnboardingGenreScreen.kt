/*
 * Onboarding genre step: it shows an illustration and a heading, then two buttons that each record
 * a genre value on the ViewModel and move on. The ViewModel defaults to the Koin-provided
 * instance, so callers pass only onContinue unless they supply their own.
 */
package com.jalrovik.icab.mobile.ui.screens.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalrovik.icab.mobile.ui.components.PrimaryButton
import com.jalrovik.icab.mobile.ui.components.OnboardingScaffold
import com.jalrovik.icab.mobile.ui.components.SecondaryButton
import com.jalrovik.icab.mobile.ui.illustrations.PeopleConnectIllustration
import com.jalrovik.icab.mobile.ui.illustrations.PeopleTone
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingValues
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel

import org.koin.compose.koinInject

/**
 * Deux options "Une femme"/"Un homme" : le choix est transmis au
 * ViewModel, puis on passe à l'étape suivante.
 */
@Composable
fun OnboardingGenreScreen(
    onContinue: () -> Unit,
    viewModel: OnboardingViewModel = koinInject(),
) {
    // Marks this as step 1 of the onboarding progress, with a top padding of 32.
    OnboardingScaffold(currentStep = 1, topPadding = 32) {
        PeopleConnectIllustration(tone = PeopleTone.Pink)
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Je suis un particulier",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Spacer(Modifier.height(24.dp))
        // setGenre runs before onContinue, so the value is recorded before the screen moves on.
        PrimaryButton(
            text = "Une femme",
            onClick = {
                viewModel.setGenre(OnboardingValues.GENRE_FEMME)
                onContinue()
            },
        )
        Spacer(Modifier.height(16.dp))
        // Same flow as above with the male value; only the button style differs.
        SecondaryButton(
            text = "Un homme",
            onClick = {
                viewModel.setGenre(OnboardingValues.GENRE_HOMME)
                onContinue()
            },
        )
    }
}
