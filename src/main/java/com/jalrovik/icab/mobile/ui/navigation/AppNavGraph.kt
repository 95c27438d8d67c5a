/*
 * Builds the app's navigation host and keeps it in step with the session state. The session flow
 * is collected once and drives three effects. The first starts the realtime client and validates a
 * stored session on entry. The second clears the back stack to splash when an authenticated
 * session ends. The third sends a pending deep link to a booking screen once home is showing. The
 * same state picks the start destination, and each route builds its screen from a factory given
 * the controller.
 */
package com.jalrovik.icab.mobile.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavType
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jalrovik.icab.mobile.MainActivity
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel
import org.koin.compose.koinInject

@Composable
fun AppNavGraph(
    navController: NavHostController = rememberNavController(),
    sessionManager: SessionManager = koinInject(),
    onboardingViewModel: OnboardingViewModel = koinInject(),
    clientRepository: ClientRepository = koinInject(),
    clientRealtime: ClientRealtime = koinInject(),
    deepLinkAction: String? = null,
    onDeepLinkConsumed: () -> Unit = {},
) {
    // Each new session value recomposes this function, which recomputes startDestination and
    // restarts the effects keyed on sessionState.
    val sessionState by sessionManager.state.collectAsState()

    // Socket live : démarré une seule fois à l'entrée dans le graphe.
    LaunchedEffect(Unit) {
        clientRealtime.start()
        // Valide la session stockée ; un échec est ignoré et ne déconnecte pas.
        if (sessionManager.state.value is SessionState.Authenticated) {
            runCatching { clientRepository.validateSession() }
        }
    }

    // Déconnexion : remet à zéro toute la pile pour que le
    // retour en arrière ne ramène pas à l'accueil authentifié.
    var wasAuthenticated by remember {
        // Seeded from the first collected state, so an app that opens already logged out does not
        // trigger a reset; only an authenticated-to-not-authenticated change navigates.
        mutableStateOf(sessionState is SessionState.Authenticated)
    }
    LaunchedEffect(sessionState) {
        val isAuthenticated = sessionState is SessionState.Authenticated
        if (wasAuthenticated && !isAuthenticated) {
            navController.navigate(Routes.SPLASH) {
                // Popping up to the graph id with inclusive removes every entry, including the
                // start destination, so splash is left as the only entry.
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
        // Updated after the check so the next change compares against this value; Authenticated
        // then logged out navigates once, and a further non-authenticated value does nothing.
        wasAuthenticated = isAuthenticated
    }

    // Deep link : ouvre la saisie d'une course ou d'une location.
    // Consommé une fois la session confirmée, depuis l'accueil.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    LaunchedEffect(deepLinkAction, sessionState, currentRoute) {
        // With no action the effect exits without calling onDeepLinkConsumed.
        val action = deepLinkAction ?: return@LaunchedEffect
        // The link stays pending, and is not consumed, until the session is Authenticated and home
        // is shown; keying on the route reruns this once login has moved on to home, whose own
        // navigation would otherwise drop the booking screen.
        if (sessionState !is SessionState.Authenticated || currentRoute != Routes.HOME) return@LaunchedEffect
        // An action matching neither constant navigates nowhere but still reaches
        // onDeepLinkConsumed below.
        when (action) {
            MainActivity.NAV_ACTION_NEW_COURSE -> navController.navigate(Routes.SERVICE_TAXI)
            MainActivity.NAV_ACTION_NEW_LOCATION -> navController.navigate(Routes.SERVICE_LOCATION)
        }
        // Reached only after both checks pass, so the link is consumed on the first run where the
        // session is Authenticated and the route is HOME.
        onDeepLinkConsumed()
    }
    // Authenticated wins over a pending registration, and hasPendingRegistration is only asked
    // when the session is not authenticated.
    val startDestination = when {
        sessionState is SessionState.Authenticated -> Routes.HOME
        sessionManager.hasPendingRegistration() -> Routes.ONBOARDING_FINALIZE
        else -> Routes.SPLASH
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable(Routes.SPLASH) { SplashComposable(navController)(this, it) }
        composable(Routes.LOGIN) { LoginScreenContent(navController)(this, it) }
        composable(Routes.FORGOT_PASSWORD) { ForgotPasswordScreenContent(navController)(this, it) }

        composable(Routes.ONBOARDING_TYPE) { OnboardingTypeCompteScreenContent(navController)(this, it) }
        composable(Routes.ONBOARDING_IDENTITY) { OnboardingIdentiteScreenContent(navController)(this, it) }
        composable(Routes.ONBOARDING_GENDER) { OnboardingGenreScreenContent(navController)(this, it) }
        composable(Routes.ONBOARDING_PHONE) { OnboardingPhoneScreenContent(navController)(this, it) }
        composable(Routes.ONBOARDING_OTP) { OtpVerifyRouteContent(navController)(this, it) }
        composable(Routes.ONBOARDING_FINALIZE) { RegisterFinalizeRouteContent(navController, onboardingViewModel)(this, it) }

        composable(Routes.HOME) { MainComposable(navController)(this, it) }
        composable(Routes.MA_PIECE) { MaPieceComposable(navController)(this, it) }
        // Declares the id argument as a string, so the detail screen can read it from its back
        // stack entry.
        composable(
            Routes.COURSE_DETAIL,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { CourseDetailComposable(navController)(this, it) }
        composable(Routes.SERVICE_TAXI) { ServiceTaxiComposable(navController)(this, it) }
        composable(Routes.SERVICE_LOCATION) { ServiceLocationComposable(navController)(this, it) }
        composable(Routes.BOOKING_LIEUX) { LieuxSelectionComposable(navController)(this, it) }
        composable(Routes.BOOKING_SUMMARY) { SummaryScreenContent(navController)(this, it) }
        composable(Routes.BOOKING_VEHICLE) { VehicleSelectionScreenContent(navController)(this, it) }
    }
}
