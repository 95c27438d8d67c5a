package com.jalrovik.icab.mobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Bouton secondaire : le bouton principal, en contour. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    PrimaryButton(text, onClick, modifier, outlined = true)
