package com.jalrovik.icab.mobile.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalrovik.icab.shared.core.OTP_CODE_LENGTH

/** Saisie d'un code : une case par chiffre ; seuls les chiffres sont gardés, [length] au plus. */
@Composable
fun OtpInputField(code: String, onCodeChange: (String) -> Unit, length: Int = OTP_CODE_LENGTH) {
    BasicTextField(
        value = code,
        onValueChange = { onCodeChange(it.filter(Char::isDigit).take(length)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                repeat(length) { i ->
                    val color = if (i == code.length) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                    Box(Modifier.size(44.dp, 52.dp).border(1.5.dp, color, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                        Text(code.getOrNull(i)?.toString() ?: "", style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        },
    )
}
