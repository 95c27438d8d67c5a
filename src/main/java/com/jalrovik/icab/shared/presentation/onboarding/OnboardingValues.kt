/*
 * Shared marker strings for the account-type and gender choices, so callers compare against one
 * constant each.
 */
package com.jalrovik.icab.shared.presentation.onboarding

object OnboardingValues {
    const val TYPE_PARTICULIER: String = "__PARTICULIER__"
    const val TYPE_ENTREPRISE: String = "__ENTREPRISE__"
    const val GENRE_FEMME: String = "__FEMME__"
    const val GENRE_HOMME: String = "__HOMME__"
}
