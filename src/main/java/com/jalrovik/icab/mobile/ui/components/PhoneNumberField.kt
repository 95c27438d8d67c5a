/*
 * Renders a single-line outlined field for a local phone number that keeps at most eight digits
 * and shows them in pairs. Each edit passes through a remembered filter before it reaches the
 * caller's callback, so the stored value never holds spaces. The spacing exists only in the visual
 * transformation, whose offset mapping converts cursor positions between the raw digits and the
 * spaced display. A fixed phone icon and the +227 prefix sit in the leading slot and are not part
 * of the value.
 */
package com.jalrovik.icab.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Saisie du numéro local sans faux indicatif : l’icône + « +227 » est à **gauche** dans le champ
 * (leading fixe dans le [OutlinedTextField]), pas un pays cliquable. Le texte saisi = les 8 chiffres nationaux.
 */
@Composable
fun PhoneNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "90 12 52 13",
) {
    val cs = MaterialTheme.colorScheme
    // Keyed on onValueChange so the filtering lambda is rebuilt only when the callback changes.
    // Pasted text such as "90-12 52 13 99" becomes "90125213", because non-digits are dropped
    // before the cut to eight.
    val safeChange = remember(onValueChange) {
        { s: String ->
            val digits = s.filter { it.isDigit() }.take(PHONE_LOCAL_DIGIT_COUNT)
            onValueChange(digits)
        }
    }
    // value is displayed as given; only edits typed or pasted here go through safeChange.
    OutlinedTextField(
        value = value,
        onValueChange = safeChange,
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp),
        placeholder = {
            Text(
                placeholder,
                color = cs.outline,
                style = MaterialTheme.typography.bodyLarge,
            )
        },
        leadingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has a null contentDescription, so accessibility services treat it as
                // decorative.
                Box(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(36.dp)
                        .background(cs.surfaceVariant, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Phone,
                        contentDescription = null,
                        tint = cs.primary,
                    )
                }
                Text(
                    "+227",
                    modifier = Modifier.padding(start = 10.dp, end = 4.dp),
                    color = cs.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        },
        visualTransformation = PhoneVisualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = cs.surface,
            unfocusedContainerColor = cs.surface,
            focusedBorderColor = cs.primary,
            unfocusedBorderColor = cs.outline,
        ),
    )
}

/**
 * Inserts a space before every even index after the first, so "90125213" displays as "90 12 52
 * 13", eleven characters.
 */
private val PhoneVisualTransformation = VisualTransformation { text ->
    val raw = text.text
    val out = buildString {
        for (i in raw.indices) {
            if (i > 0 && i % 2 == 0) append(' ')
            append(raw[i])
        }
    }
    TransformedText(
        AnnotatedString(out),
        object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                if (offset <= 0) return 0
                // k counts the spaces before the cursor: offset 3 gives 3 + 1 = 4, just past "90
                // 1", and offset 8 gives 8 + 3 = 11, the display end. Offset 2 stays 2, before the
                // first space.
                val k = (offset - 1) / 2
                return offset + k
            }
            override fun transformedToOriginal(offset: Int): Int {
                if (offset <= 0) return 0
                // Every third display position is a space, so offset / 3 spaces are removed: 4
                // maps to 3, 3 (just after a space) maps to 2, and 11 maps back to 8.
                val raw = offset - (offset / 3)
                return raw
            }
        },
    )
}

/**
 * Caps the value in safeChange; the pair formatting itself works for any length.
 */
private const val PHONE_LOCAL_DIGIT_COUNT = 8
