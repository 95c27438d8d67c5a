/*
 * Hosts the main shell: a bottom bar picks one of five tab screens, drawn inside the scaffold's
 * padded area. Session state is observed so Home learns whether the user's piece is validated, and
 * the install is reported once per entry into composition. All navigation away from here goes
 * through the caller's callbacks.
 */
package com.jalrovik.icab.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jalrovik.icab.mobile.BuildConfig
import com.jalrovik.icab.mobile.ui.components.BottomNavBar
import com.jalrovik.icab.mobile.ui.components.BottomTab
import com.jalrovik.icab.shared.core.PIECE_VALIDEE
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.InstallRepository
import org.koin.compose.koinInject

@Composable
fun MainScreen(
    onTaxiSelected: () -> Unit,
    onRentalSelected: () -> Unit,
    onCourseClick: (String) -> Unit,
    onManagePiece: () -> Unit,
    onLoggedOut: () -> Unit,
    sessionManager: SessionManager = koinInject(),
    installRepository: InstallRepository = koinInject()
) {
    // Plain remember, so the chosen tab survives recomposition but resets to Home when this screen
    // leaves composition and comes back.
    var selectedTab by remember { mutableStateOf(BottomTab.Home) }
    val state by sessionManager.state.collectAsState()
    val authenticated = state as? SessionState.Authenticated
    val statutPiece = authenticated?.user?.statutPiece
    // False when the session is not Authenticated or statutPiece is null, so Home treats those
    // cases as not validated.
    val pieceValidated = statutPiece == PIECE_VALIDEE

    // Installation register (best-effort)
    LaunchedEffect(Unit) {
        // Read once when the effect starts; with the Unit key a later login does not re-run it, so
        // telephone stays null in that case.
        val telephone = (sessionManager.state.value as? SessionState.Authenticated)?.user?.telephone
        // runCatching swallows any exception, so a registration failure never reaches the UI.
        runCatching {
            installRepository.registerInstall(platform = "android", telephone = telephone, appVersion = BuildConfig.VERSION_NAME)
        }
    }

    Scaffold(
        bottomBar = {
            BottomNavBar(
                selected = selectedTab,
                onSelect = { selectedTab = it }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            when (selectedTab) {
                // Home's piece gate and Profil's piece entry both lead to the same onManagePiece
                // handler.
                BottomTab.Home -> HomeScreen(
                    onTaxiSelected = onTaxiSelected,
                    onRentalSelected = onRentalSelected,
                    pieceValidated = pieceValidated,
                    onPieceGateClick = onManagePiece
                )
                // Suivi and Historique both open a course through the same onCourseClick callback,
                // passing its String id.
                BottomTab.Suivi -> SuiviScreen(onCourseClick = onCourseClick)
                BottomTab.Historique -> HistoriqueScreen(onCourseClick = onCourseClick)
                BottomTab.Messages -> MessagesScreen()
                BottomTab.Profil -> ProfilScreen(
                    onLoggedOut = onLoggedOut,
                    onPieceClick = onManagePiece
                )
            }
        }
    }
}
