/*
 * Drives the signed-in screens of MainActivity against the backend. Each test first creates and
 * logs in an account through signIn, and only then launches the activity, so the app starts with a
 * stored session. Rides are created straight through CourseRepository from Koin. Backend helpers
 * then change the ride, the driver, the piece status or the sessions, and the tests check that the
 * screens and the event stream follow. Browser pairing is driven over plain HttpURLConnection
 * calls to the backend's base URL, playing the browser's part.
 */
package com.jalrovik.icab.mobile

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.HeureCourse
import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.LieuCourse
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import com.jalrovik.icab.shared.data.model.chauffeurInfo
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.presentation.home.HomeTrackingViewModel
import com.jalrovik.icab.test.IcabTestRunner
import com.jalrovik.icab.test.IcabTestRunner.Companion.backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** The signed-in jobs, from MainActivity, against the backend replacement. */
@RunWith(IcabTestRunner::class)
class SignedInTest {
    /**
     * An empty rule attaches to whatever activity launch starts.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The application Robolectric created for this test, used for permissions and system services
     * before any activity exists.
     */
    private val app = ApplicationProvider.getApplicationContext<IcabApplication>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Stops the global Koin so that no session or singleton carries into the next test.
     */
    @After fun tearDown() { stopKoin() }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** A taxi ride booked through the app's repository; returns its id and code. */
    private fun newRide(): Pair<String, String> = runBlocking {
        // Service svc-course with a fixed departure time and two named places.
        val request = CreateCourseRequest("svc-course", "2026-12-20T08:00:00Z", HeureCourse("2026-12-20T08:00:00Z"),
            LieuCourse(Lieu("Grand Marché", 13.5128, 2.1128), Lieu("Pont Kennedy", 13.5067, 2.1089)))
        // The cast to Success makes a failed booking end the test with a ClassCastException.
        val created = (GlobalContext.get().get<CourseRepository>().createCourse("", request) as ApiResult.Success).data
        // The response's id is nullable, and !! makes a missing id fail here rather than later.
        created.id!! to created.code
    }

    /**
     * Encodes a 4×4 ARGB bitmap as PNG, giving decodable image bytes where other tests pass
     * arbitrary ones.
     */
    private fun pngBytes(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test fun homeGatesBookingUntilThePieceIsValidatedAndTracksTheRide() {
        // Signed in with a piece still awaiting validation, so the home screen must gate booking.
        val phone = signIn(statutPiece = "__PIECE_EN_ATTENTE__")
        launch()
        rule.waitForText("Votre pièce d'identité doit être validée", substring = true)
        // Waits until the app has an open event stream, so the status change below reaches it as a
        // pushed event.
        rule.waitFor(10_000) { backend.streams(phone) > 0 }
        backend.setPieceStatus(phone, "__PIECE_VALIDEE__")
        // The gate's call-to-action disappearing shows that the screen reacted to the validated
        // status without a relaunch.
        rule.waitFor(15_000) { rule.gone("Faire valider ma pièce") }
        rule.onNodeWithText("Suivant").assertExists()
        val (id, _) = newRide()
        backend.assignDriver(id, "Ibrahim Moussa", "+22791112233", 13.515, 2.115)
        val tracking = GlobalContext.get().get<HomeTrackingViewModel>()
        // Waits on the tracking view model's state until its active course carries the assigned
        // driver's name.
        rule.waitFor(15_000) { tracking.state.value.activeCourse?.chauffeurInfo?.noms == "Ibrahim Moussa" }
    }

    @Test fun ownPositionIsReportedWhileARideIsActive() {
        signIn()
        val (id, _) = newRide()
        backend.assignDriver(id, "Ibrahim Moussa", "+22791112233", 13.515, 2.115)
        // Permissions, an enabled GPS provider and a first fix are all in place before launch, so
        // the activity finds them when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 13.52; longitude = 2.12; time = System.currentTimeMillis() }
        locations.simulateLocation(fix)
        launch()
        rule.waitFor(20_000) {
            // The same fix is simulated again on every poll, so a listener registered after the
            // first simulation still receives one.
            locations.simulateLocation(fix)
            // Read under the backend's lock; the reported position is expected on the ride's
            // client entry, with latitude 13.52.
            val client = synchronized(backend) { backend.courses.first { it["_id"] == id }["client"] as Map<*, *> }
            (client["position"] as? Map<*, *>)?.get("latitude") == 13.52
        }
    }

    @Test fun suiviAndHistoriqueListTheRidesAndRefreshOnEvents() {
        val phone = signIn()
        val (id, code) = newRide()
        launch()
        rule.tap("Suivi")
        rule.waitForText(code)
        // The test waits for the stream before completing the ride, so the list refresh comes from
        // the event.
        rule.waitFor(10_000) { backend.streams(phone) > 0 }
        backend.completeRide(id)
        // The code leaving Suivi and then showing in Historique means the completed ride moved
        // from one list to the other.
        rule.waitFor(15_000) { rule.gone(code) }
        rule.tap("Historique")
        rule.waitForText(code)
    }

    @Test fun rideDetailCancelsWithAReason() {
        signIn()
        val (id, code) = newRide()
        launch()
        rule.tap("Suivi")
        rule.tap(code)
        // The detail screen's title names the tapped ride by its code.
        rule.waitForText("Course $code")
        rule.tap("Annuler la course")
        rule.type(0, "Plus besoin")
        rule.tap("Confirmer l'annulation")
        rule.waitForText("Motif d'annulation : Plus besoin")
        assertEquals("__CANCELLED__", backend.courses.first { it["_id"] == id }["status"])
        // A cancelled ride no longer offers the cancel action.
        assertTrue(rule.gone("Annuler la course"))
    }

    @Test fun messagesAreListed() {
        signIn()
        val (_, code) = newRide()
        launch()
        rule.tap("Messages")
        // Booking a ride is expected to leave a message that names its code.
        rule.waitForText("Votre demande $code a été reçue.")
    }

    @Test fun maPieceShowsTheStoredPhotoAndSubmitsANewPiece() {
        val phone = signIn()
        // Uploads a first piece before launch, so the screen has a stored photo to preview.
        runBlocking {
            GlobalContext.get().get<ClientRepository>()
                .uploadPiece(UploadPiecePayload("__PASSEPORT__", "P-1", FileBytes(pngBytes(), "piece-recto.jpg", "image/jpeg")))
        }
        // Then marks the piece rejected with a reason, which the screen must show on its Motif
        // line.
        backend.setPieceStatus(phone, "__PIECE_REJETEE__", "Photo floue")
        launch()
        rule.tap("Votre pièce d'identité doit être validée avant de pouvoir réserver. Touchez pour la soumettre.")
        rule.waitForText("Motif : Photo floue")
        rule.waitFor(15_000) { rule.onAllNodes(hasContentDescription("Aperçu de la pièce")).fetchSemanticsNodes().isNotEmpty() }
        // Overwrites the piece number in field 0 with P-2.
        rule.replace(0, "P-2")
        rule.tap("Photo")
        // The first pick answers with a stream that throws FileNotFoundException and the second
        // with real PNG bytes, so the screen must get past an unreadable pick and accept the next
        // one.
        scenario.pickPhoto(null)
        rule.tap("Photo")
        scenario.pickPhoto(pngBytes())
        rule.tap("Envoyer pour validation")
        rule.waitForText("Pièce envoyée", substring = true)
        // Resubmitting must put the status back to awaiting validation and store the new number.
        val client = backend.client(phone)!!
        assertEquals("__PIECE_EN_ATTENTE__", client["statutPiece"])
        assertEquals("P-2", (client["pieceIdentite"] as Map<*, *>)["numero"])
    }

    @Test fun profileShowsTheUserAndLogsOutToSplash() {
        signIn(noms = "Fati Boubacar")
        launch()
        rule.tap("Profil")
        rule.waitForText("Fati Boubacar")
        // Substring matching, because the logout label holds more than Déconnexion.
        rule.tap("Déconnexion", substring = true)
        rule.waitForText("Commencer")
    }

    @Test fun installIsRegistered() {
        val phone = signIn()
        launch()
        // The app is expected to register its install by itself after launch; the list is read
        // under the backend's lock while entries may still be added.
        rule.waitFor(15_000) { synchronized(backend) { backend.installs.any { it["telephone"] == phone } } }
        val install = backend.installs.last { it["telephone"] == phone }
        // Compared as one pair, so a failure shows both values.
        assertEquals(listOf("android", "0.2.0"), listOf(install["platform"], install["appVersion"]))
    }

    /** The browser's side of a pairing, over HTTP: returns the session id and the number shown. */
    private fun browserStartsPairing(phone: String): Pair<String, Int> {
        // Starts a pairing the way a browser would, with the phone placed in a hand-written JSON
        // body.
        val answer = http("POST", "/auth/pairing/start", """{"telephone":"$phone"}""")
        // Parsed with regexes; the !! fails the test when sessionId or number is missing from the
        // answer.
        return Regex("\"sessionId\":\"([^\"]+)\"").find(answer)!!.groupValues[1] to Regex("\"number\":(\\d+)").find(answer)!!.groupValues[1].toInt()
    }

    /**
     * Returns the status word of a poll; the tests expect APPROVED or REJECTED.
     */
    private fun browserPolls(sessionId: String) = Regex("\"status\":\"(\\w+)\"").find(http("GET", "/auth/pairing/poll?sessionId=$sessionId", null))!!.groupValues[1]

    /**
     * Builds the URL as the backend base URL plus /api/client plus the path; inputStream throws an
     * IOException on an HTTP error status, which fails the test.
     */
    private fun http(method: String, path: String, body: String?): String =
        (URL(backend.baseUrl + "/api/client" + path).openConnection() as HttpURLConnection).run {
            requestMethod = method
            // With a body, output is switched on and the JSON is written before the response is
            // read.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
            inputStream.use { it.readBytes().decodeToString() }
        }

    @Test fun browserLoginIsApprovedByTheRightNumberAndAnotherIsRefused() {
        val phone = signIn()
        launch()
        val (first, number) = browserStartsPairing(phone)
        // The app must show the prompt pushed while it runs, and tapping the number the browser
        // shows approves the pairing.
        rule.waitForText("Connexion sur navigateur")
        rule.tap(number.toString())
        rule.waitFor { browserPolls(first) == "APPROVED" }
        rule.waitFor { rule.gone("Connexion sur navigateur") }
        // A second pairing is refused with Refuser, and the browser's poll must then read
        // REJECTED.
        val (second, _) = browserStartsPairing(phone)
        rule.waitForText("Connexion sur navigateur")
        rule.tap("Refuser")
        rule.waitFor { browserPolls(second) == "REJECTED" }
    }

    @Test fun aStoredSessionWhoseTokenIsRevokedEndsAtStart() {
        val phone = signIn()
        // Revoked before launch, so the stored token is already invalid when the app starts and it
        // must fall back to the splash.
        backend.revokeSessions(phone)
        launch()
        rule.waitForText("Commencer")
    }

    @Test fun aTokenRevokedLaterEndsTheSessionOnTheNextCall() {
        val phone = signIn()
        launch()
        rule.waitForText("Que souhaitez-vous faire ?")
        // Revoked after the home screen is up; the next call, made by opening Suivi, must end the
        // session.
        backend.revokeSessions(phone)
        rule.tap("Suivi")
        rule.waitForText("Commencer")
    }
}
