/*
 * Drives the sign-in, password-reset and registration screens of MainActivity by their visible
 * French texts and field indices, then checks the outcome in the Koin-held SessionManager and in
 * the backend's client records. Each test starts on a freshly launched activity and ends with Koin
 * stopped. The registration tests call registerUpToTheCode, then enter the code, then call
 * finishRegistration, in that order. The restart test closes the scenario and reruns the
 * application's onCreate to check that the draft survives.
 */
package com.jalrovik.icab.mobile

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.test.IcabTestRunner
import com.jalrovik.icab.test.IcabTestRunner.Companion.backend
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** The sign-in jobs, from MainActivity as a user does them, against the backend replacement. */
@RunWith(IcabTestRunner::class)
class SignInTest {
    /**
     * An empty rule attaches to whichever activity the scenario launches, so the scenario, not the
     * rule, owns the activity's lifecycle.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A var because the restart test replaces the scenario after closing the first one.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Runs before each test, so every test begins on the first screen MainActivity shows.
     */
    @Before fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /**
     * Koin is global, and stopping it after each test keeps one test's singletons, the session
     * included, out of the next.
     */
    @After fun tearDown() { stopKoin() }

    /**
     * GlobalContext.get() throws when Koin is not started, so this is only called between launch
     * and tearDown.
     */
    private fun session() = GlobalContext.get().get<SessionManager>().state.value

    @Test fun splashLeadsToLoginAndToOnboarding() {
        rule.tap("J'ai déjà un compte")
        rule.waitForText("Connectez-vous avec votre numéro de téléphone")
        // Back from the login screen is expected to return to the splash, where Commencer leads to
        // the account-type choice.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Commencer")
        rule.waitForText("Particulier")
    }

    @Test fun loginShowsAWrongPasswordThenOpensHome() {
        val phone = IcabTestRunner.newPhone()
        backend.addClient(phone, "secret12", "Awa Issa")
        rule.tap("J'ai déjà un compte")
        // Field 0 is the phone and field 1 the password; removePrefix drops the +227 country code
        // when present, so only the local digits are typed.
        rule.type(0, phone.removePrefix("+227"))
        rule.type(1, "wrong-pass")
        rule.tap("Se connecter")
        rule.waitForText("Téléphone ou mot de passe incorrect.")
        // Replace rather than type, since typing appends to the wrong password already in the
        // field.
        rule.replace(1, "secret12")
        rule.tap("Se connecter")
        rule.waitForText("Que souhaitez-vous faire ?")
        // Reaching the home prompt is not enough; the session held in Koin must also have turned
        // Authenticated.
        assertTrue(session() is SessionState.Authenticated)
    }

    @Test fun forgottenPasswordIsResetWithTheSmsCode() {
        val phone = IcabTestRunner.newPhone()
        backend.addClient(phone, "old-pass", "Awa Issa")
        rule.tap("J'ai déjà un compte")
        rule.tap("Mot de passe oublié ?")
        rule.type(0, phone.removePrefix("+227"))
        rule.tap("Envoyer le code")
        rule.waitForText("Entrez le code reçu et votre nouveau mot de passe")
        // On this screen field 0 is the SMS code, and fields 1 and 2 take the same new password;
        // the !! fails the test if the backend recorded no code.
        rule.type(0, backend.lastCode(phone)!!)
        rule.type(1, "new-pass1")
        rule.type(2, "new-pass1")
        rule.tap("Réinitialiser")
        // Signing in with the new password after the reset proves that the change reached the
        // backend.
        rule.waitForText("Connectez-vous avec votre numéro de téléphone")
        rule.type(0, phone.removePrefix("+227"))
        rule.type(1, "new-pass1")
        rule.tap("Se connecter")
        rule.waitForText("Que souhaitez-vous faire ?")
    }

    /** Onboarding up to the code screen; returns the phone number. */
    private fun registerUpToTheCode(): String {
        val phone = IcabTestRunner.newPhone()
        rule.tap("Commencer")
        rule.tap("Particulier")
        rule.type(0, "Moussa Ali")
        rule.tap("Suivant")
        rule.tap("Un homme")
        rule.type(0, phone.removePrefix("+227"))
        rule.tap("Recevoir le code par SMS")
        rule.waitForText("Entrez le code OTP")
        return phone
    }

    /**
     * Expects the code to have been accepted already, since it first waits for the Finalisation
     * screen.
     */
    private fun finishRegistration(phone: String) {
        rule.waitForText("Finalisation")
        rule.type(0, "NE-PASS-77")
        rule.tap("Photo")
        // The Photo tap opens a picker, and pickPhoto answers it with three bytes so that the
        // account carries an image.
        scenario.pickPhoto(byteArrayOf(9, 8, 7))
        rule.type(1, "secret99")
        rule.tap("Créer mon compte")
        rule.waitForText("Que souhaitez-vous faire ?")
        val user = (session() as SessionState.Authenticated).user
        assertEquals(phone, user.telephone)
        // A fresh registration's piece is expected to be awaiting validation on the backend.
        assertEquals("__PIECE_EN_ATTENTE__", backend.client(phone)!!["statutPiece"])
    }

    @Test fun registerWithTheTypedCode() {
        val phone = registerUpToTheCode()
        rule.type(0, backend.lastCode(phone)!!)
        rule.tap("Vérifier le code")
        finishRegistration(phone)
    }

    @Test fun registerWithTheCodeReadFromTheSms() {
        val phone = registerUpToTheCode()
        // Granted before the broadcast so that a receiver requiring the SMS Retriever's send
        // permission accepts this broadcast sent from the app.
        shadowOf(scenario.current().application).grantPermissions(SmsRetriever.SEND_PERMISSION)
        // Simulates a successful SMS Retriever result carrying the last SMS the backend sent to
        // this phone; nothing is typed, so the screen must take the code from the message.
        scenario.current().sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, backend.smsOutbox.last { it.phone == phone }.text)
        )
        finishRegistration(phone)
    }

    @Test fun aPendingRegistrationResumesAfterRestart() {
        val phone = registerUpToTheCode()
        rule.type(0, backend.lastCode(phone)!!)
        rule.tap("Vérifier le code")
        rule.waitForText("Finalisation")
        // Taken before closing, because a closed scenario has no activity to read it from.
        val app = scenario.current().application as IcabApplication
        scenario.close()
        stopKoin()
        // A new start of the app: Koin and the activity anew, the stored draft kept.
        app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The app must reopen on Finalisation without going through onboarding or the code again.
        rule.waitForText("Finalisation")
    }
}
