/*
 * Shows the course status block: a fixed heading, then the readable label built from
 * course.status, then a description built from normalizedStatus. The label and the description
 * read two separate inputs, and nothing here checks that they agree.
 */
package com.jalrovik.icab.mobile.ui.screens.courses

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalrovik.icab.mobile.ui.statutCourseLabel
import com.jalrovik.icab.shared.data.model.Course

/** Affichage du statut lisible. */
internal class CourseStatusSection(
    private val colors: ColorScheme,
    private val course: Course,
    private val normalizedStatus: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Statut",
            style = MaterialTheme.typography.labelLarge,
            color = colors.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
        )
        // The wider gap under the heading (8 dp) than between label and description (4 dp) groups
        // the last two together.
        Spacer(Modifier.height(8.dp))
        Text(
            text = statutCourseLabel(course.status),
            style = MaterialTheme.typography.titleMedium,
            color = colors.onBackground,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // The secondary colour and body style mark the description as supporting text.
        Text(
            text = statusDescription(normalizedStatus),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
        )
    }
}
