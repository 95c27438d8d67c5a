/*
 * Renders the client profile screen from the session held by SessionManager, which is injected
 * through Koin unless the caller passes one in. ProfilScreen collects the session state and builds
 * content only for an Authenticated session: a scrolling column with a gradient loyalty card, a
 * bordered block of account tiles, a logout button and a version footer. LoyaltyCard and
 * LoyaltyStat show figures read from ClientUser, and niveauFidelite computes the tier. InfoTile
 * and TileDivider make up the account block. The identity-document tile takes its text and colour
 * from statutPieceLabel and statutPieceColor, which normalise the raw status the same way.
 */
package com.jalrovik.icab.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jalrovik.icab.mobile.BuildConfig
import com.jalrovik.icab.mobile.ui.theme.IcabAccent
import com.jalrovik.icab.mobile.ui.theme.IcabBlueMarine
import com.jalrovik.icab.mobile.ui.theme.IcabBlueMarineDark
import com.jalrovik.icab.mobile.ui.theme.IcabStatusPending
import com.jalrovik.icab.mobile.ui.theme.IcabStatusRejected
import com.jalrovik.icab.mobile.ui.theme.IcabStatusValidated
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState

import org.koin.compose.koinInject

/** Profil client : carte fidélité en dégradé + infos de contact (téléphone, e-mail, code client),
 * statut de la pièce d'identité, déconnexion, et pied de page avec version / copyright. */
@Composable
fun ProfilScreen(onLoggedOut: () -> Unit, onPieceClick: () -> Unit = {}, manager: SessionManager = koinInject()) {
    // Collecting the state flow as Compose state makes the screen recompose each time the session
    // manager publishes a new session state.
    val state by manager.state.collectAsState()
    // The safe cast yields a user only for an Authenticated session; any other state gives null
    // and selects the empty branch below.
    val user = (state as? SessionState.Authenticated)?.user

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The header subtitle shows the user's names, or the generic account label when no user is
        // available.
        TabHeader("Profil", user?.noms ?: "Mon compte")
        if (user == null) {
            // Without an authenticated user, only an empty centered box appears under the header,
            // with no account data and no logout button.
            TabCenteredBox { }
        } else {
            // verticalScroll is applied before padding, so the 20 dp padding sits inside the
            // scrolling content and scrolls with it rather than framing a fixed viewport.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                LoyaltyCard(user)

                Spacer(Modifier.height(24.dp))
                Text(
                    "INFORMATIONS DU COMPTE",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))
                // Clip, background and border all use the large theme shape, so the tiles and
                // dividers are cut to the same rounded outline that the border traces.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.large)
                        .background(MaterialTheme.colorScheme.surface)
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.6f), MaterialTheme.shapes.large),
                ) {
                    InfoTile(Icons.Filled.Phone, "Téléphone", user.telephone)
                    TileDivider()
                    // A missing e-mail or client code falls back to an em dash, so the tile still
                    // shows a value line and keeps its layout.
                    InfoTile(Icons.Filled.Email, "Adresse e-mail", user.email ?: "—")
                    TileDivider()
                    InfoTile(Icons.Filled.Badge, "Code client", user.code ?: "—")
                    TileDivider()
                    // This is the only tile given an onClick, so it is the only tappable row and
                    // the only one with the trailing chevron; its value colour follows the
                    // document status.
                    InfoTile(
                        Icons.Filled.CreditCard, "Pièce d'identité", statutPieceLabel(user.statutPiece),
                        color = statutPieceColor(user.statutPiece), onClick = onPieceClick,
                    )
                }

                Spacer(Modifier.height(24.dp))
                // Logging out goes straight through the injected session manager.
                OutlinedButton(
                    onClick = { manager.logout() },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = IcabStatusRejected),
                    border = BorderStroke(1.5.dp, IcabStatusRejected.copy(alpha = 0.65f)),
                ) {
                    Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null, modifier = Modifier.size(18.dp))
                    // The leading spaces in the label make the gap between the icon and the text
                    // in place of a Spacer.
                    Text("  Déconnexion", fontWeight = FontWeight.SemiBold)
                }

                Spacer(Modifier.height(20.dp))
                // Version name and code come from the generated BuildConfig, so the footer follows
                // the build settings without any change here.
                Text(
                    text = "eCab Mobile v${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    text = "© 2026 Acme Taxi — Édité par Acme Logiciels",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Draws the loyalty card on a linear gradient from dark marine blue through marine blue to the
 * accent colour, which by default runs from the top-left toward the bottom-right corner.
 */
@Composable
private fun LoyaltyCard(user: ClientUser) {
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    // Inside a Box, later children draw on top, so the faint 96 dp watermark icon declared first
    // stays behind the text column.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.linearGradient(listOf(IcabBlueMarineDark, IcabBlueMarine, IcabAccent)),
            )
            .padding(22.dp),
    ) {
        // Filigrane décoratif (coin supérieur droit)
        Icon(
            imageVector = Icons.Filled.WorkspacePremium,
            contentDescription = null,
            tint = onPrimary.copy(alpha = 0.10f),
            modifier = Modifier.align(Alignment.TopEnd).size(96.dp),
        )
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.WorkspacePremium, contentDescription = null, tint = onPrimary, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("CARTE FIDÉLITÉ", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = onPrimary.copy(alpha = 0.85f))
            }
            Spacer(Modifier.height(20.dp))
            Text(user.noms, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = onPrimary)
            // The client code line is left out entirely when the code is null, so the stats row
            // moves up instead of leaving a blank line.
            user.code?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = onPrimary.copy(alpha = 0.8f)) }
            Spacer(Modifier.height(22.dp))
            // Each of the three stats takes weight 1f, which splits the row into equal thirds
            // whatever the length of each value.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The tier comes from the completed-ride count, not from points, so the tier and
                // the points total can change independently.
                LoyaltyStat("NIVEAU", niveauFidelite(user.coursesCompletedCount), Modifier.weight(1f))
                LoyaltyStat("POINTS", user.pointsFidelite.toString(), Modifier.weight(1f))
                LoyaltyStat("COURSES", user.coursesCompletedCount.toString(), Modifier.weight(1f))
            }
        }
    }
}

/** Niveau de fidélité déduit du nombre de courses terminées. */
private fun niveauFidelite(courses: Int) = when {
    // Thresholds are checked from highest down and the first match wins: 60 rides gives Platine,
    // 20 gives Or, 19 gives Argent, and 4 gives Bronze. Zero or a negative count also falls to
    // Bronze.
    courses >= 50 -> "Platine"
    courses >= 20 -> "Or"
    courses >= 5 -> "Argent"
    else -> "Bronze"
}

/**
 * Stacks a small translucent label over a large bold value in the card's onPrimary colour; the
 * caller's modifier carries the row weight.
 */
@Composable
private fun LoyaltyStat(label: String, value: String, modifier: Modifier = Modifier) {
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    Column(modifier = modifier) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = onPrimary.copy(alpha = 0.7f))
        Spacer(Modifier.height(2.dp))
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = onPrimary)
    }
}

/**
 * Builds one account row from a tinted circular icon badge, an uppercased label over the value,
 * and an optional chevron. Passing onClick makes the row clickable and adds the chevron, and a
 * null color falls back to onBackground.
 */
@Composable
private fun InfoTile(icon: ImageVector, label: String, value: String, color: Color? = null, onClick: (() -> Unit)? = null) {
    // clickable is chained before padding, so the ripple and the touch target cover the whole
    // padded row, not just its content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(IcabAccent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = IcabAccent, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(label.uppercase(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(2.dp))
            // Values are capped at two lines and ellipsised, so a long e-mail or status cannot
            // make the tile grow taller.
            Text(
                value,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                color = color ?: MaterialTheme.colorScheme.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (onClick != null) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(20.dp))
    }
}

/**
 * The 68 dp start inset equals the 14 dp row padding plus the 40 dp icon badge plus the 14 dp
 * spacer. The divider therefore starts under the text column and leaves the icon column unbroken.
 */
@Composable
private fun TileDivider() {
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
        modifier = Modifier.padding(start = 68.dp),
    )
}

/** Libellé du statut de la pièce d'identité ; un statut inconnu est affiché tel quel. */
private fun statutPieceLabel(statut: String?) = when (statut?.uppercase()?.filter { it != '_' }) {
    "PIECEVALIDEE" -> "Validée"
    "PIECEENATTENTE" -> "En attente de validation"
    "PIECEREJETEE" -> "Rejetée"
    // The key is the status uppercased with underscores removed, so PIECE_VALIDEE, piece_validee
    // and PieceValidee all read Validée. Only a null status reaches this branch, and an unmatched
    // value is shown in its original spelling, not the normalised one.
    null -> "—"
    else -> statut ?: "—"
}

/**
 * Uses the same normalisation as statutPieceLabel, so a status always maps to a matching label and
 * colour. Unknown or null statuses return null, which InfoTile replaces with the theme's
 * onBackground colour.
 */
private fun statutPieceColor(statut: String?) = when (statut?.uppercase()?.filter { it != '_' }) {
    "PIECEVALIDEE" -> IcabStatusValidated
    "PIECEENATTENTE" -> IcabStatusPending
    "PIECEREJETEE" -> IcabStatusRejected
    else -> null
}
