/*
 * End-to-end booking tests that drive MainActivity through Compose rule helpers against the
 * runner's backend replacement. Each test signs in, launches the activity, and walks the booking
 * steps by text. It picks places by tapping the MapLibre view at coordinates, and checks either
 * the resulting UI or the course the backend recorded for the signed-in phone. scenario is set by
 * launch, so mapView, tapMap and back work only after launch. tearDown stops Koin so each test
 * gets a fresh container.
 */
package com.jalrovik.icab.mobile

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalrovik.icab.test.IcabTestRunner
import com.jalrovik.icab.test.IcabTestRunner.Companion.backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.robolectric.annotation.Config

/** Booking a taxi ride and a car rental from MainActivity, against the backend replacement. */
@RunWith(IcabTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class BookingTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Set only by launch. Calling mapView, tapMap or back earlier throws an
     * UninitializedPropertyAccessException.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun tearDown() { stopKoin() }

    private fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    /**
     * Walks the view tree depth first from the decor view. It does not descend into a MapView, and
     * a later MapView overwrites an earlier one, so the last found wins. The !! throws if no map
     * is on screen.
     */
    private fun mapView(): MapView {
        var map: MapView? = null
        fun find(v: View) {
            if (v is MapView) map = v else if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
        }
        // The search runs on the activity's thread through onActivity.
        scenario.onActivity { find(it.window.decorView) }
        return map!!
    }

    /** Taps the map where the camera shows [lat], [lng], as a finger would. */
    private fun tapMap(lat: Double, lng: Double) {
        // Waits first so the map for the current step is composed before it is looked up.
        rule.waitForIdle()
        scenario.onActivity {
            val view = mapView()
            view.getMapAsync { map ->
                val p = map.projection.toScreenLocation(LatLng(lat, lng))
                val t = SystemClock.uptimeMillis()
                // Both events carry the same down time. The up event comes 50 ms later, which
                // reads as a short tap rather than a drag.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
            }
        }
        // Waits again so the UI has reacted to the tap before the caller checks for text.
        rule.waitForIdle()
    }

    /**
     * Each press goes through the activity's back dispatcher, as the system back button would.
     */
    private fun back(times: Int) = repeat(times) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }

    /**
     * Holds backend's monitor while reading its course list, and takes the newest course whose
     * client phone matches. last throws if the backend has recorded none for that phone.
     */
    private fun course(phone: String) = synchronized(backend) { backend.courses.last { (it["client"] as Map<*, *>)["telephone"] == phone } }

    /**
     * Full taxi flow. The departure comes from address search and the arrival from a map tap. A
     * vehicle is chosen and a promo code applied. After submission, the backend's course code,
     * both places and the price must all appear under "Suivi".
     */
    @Test fun taxiRideWithSearchMapTapVehicleAndPromoIsListedInSuivi() {
        val phone = signIn()
        launch()
        rule.tap("Service de taxi")
        rule.tap("Suivant")
        rule.tap("Course en ville")
        rule.tap("Continuer")
        rule.type(0, "marche")
        rule.tap("Grand Marché, Niamey")
        rule.waitForText("Grand Marché")
        tapMap(13.5067, 2.1089)
        rule.waitForText("Pont Kennedy")
        rule.tap("Suivant")
        rule.waitForText("Distance :", substring = true)
        rule.tap("Suivant")
        rule.tap("Corolla", substring = true)
        rule.type(0, "MOINS500")
        rule.tap("Appliquer")
        rule.waitForText("Code MOINS500 appliqué")
        rule.tap("Rechercher un chauffeur")
        rule.waitForText("Que souhaitez-vous faire ?")
        // The code is read from what the backend stored, so the check in Suivi does not depend on
        // how codes are generated.
        val code = course(phone)["code"] as String
        rule.tap("Suivi")
        rule.waitForText(code)
        rule.waitForText("Grand Marché")
        rule.waitForText("Pont Kennedy")
        rule.waitForText("1 500 FCFA")
    }

    /**
     * A daily rental whose zone is drawn with three map taps. The counter must read "3 point(s)",
     * and the stored course must hold three zone points and a montantTTC of 40000.
     */
    @Test fun rentalZoneDrawnWithThreeTapsIsSubmitted() {
        val phone = signIn()
        launch()
        rule.tap("Location de voiture")
        rule.tap("Suivant")
        rule.tap("Location à la journée")
        rule.waitForText("Zone d'utilisation")
        tapMap(13.510, 2.120)
        tapMap(13.515, 2.130)
        tapMap(13.505, 2.128)
        rule.waitForText("3 point(s)", substring = true)
        rule.tap("Suivant")
        rule.tap("Suivant")
        rule.tap("Hilux", substring = true)
        rule.tap("Rechercher un chauffeur")
        rule.waitForText("Que souhaitez-vous faire ?")
        val lieu = course(phone)["lieu"] as Map<*, *>
        assertEquals(3, (lieu["zones"] as List<*>).size)
        assertEquals(40000.0, (course(phone)["montantTTC"] as Number).toDouble(), 0.01)
    }

    /**
     * Each validation rule is hit in turn: no service, then no places, then a rental zone of only
     * two points. Each must show its own error text. The back presses return to the step where the
     * next case begins.
     */
    @Test fun bookingRulesAreShownAsErrors() {
        signIn()
        launch()
        // A taxi ride without a service.
        rule.tap("Service de taxi")
        rule.tap("Suivant")
        rule.tap("Continuer")
        rule.tap("Suivant")
        rule.tap("Suivant")
        rule.tap("Rechercher un chauffeur")
        rule.waitForText("Service obligatoire.")
        // A taxi ride without its places.
        back(3)
        rule.tap("Course en ville")
        rule.tap("Continuer")
        rule.tap("Suivant")
        rule.tap("Suivant")
        rule.tap("Rechercher un chauffeur")
        rule.waitForText("Service et lieux sont obligatoires.")
        // A rental whose zone has two points only.
        back(4)
        rule.tap("Location de voiture")
        rule.tap("Suivant")
        rule.tap("Location à la journée")
        rule.waitForText("Zone d'utilisation")
        tapMap(13.510, 2.120)
        tapMap(13.515, 2.130)
        rule.waitForText("2 point(s)", substring = true)
        rule.tap("Suivant")
        rule.tap("Suivant")
        rule.tap("Rechercher un chauffeur")
        rule.waitForText("Délimitez la zone d'utilisation avec au moins 3 points.")
    }

    /**
     * Opens the app through the new-course extra while signed out. After signing in, the booking
     * screen must open. Once the user backs out to the home screen, recreating the activity must
     * not reopen booking. runCatching turns the expected timeout of the 3-second wait into the
     * failure this test asserts.
     */
    @Test fun aDeepLinkOpensBookingOnceSignedIn() {
        val phone = IcabTestRunner.newPhone()
        backend.addClient(phone, "secret12", "Awa Issa")
        launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_NAV_ACTION, MainActivity.NAV_ACTION_NEW_COURSE))
        rule.tap("J'ai déjà un compte")
        // Types only the local part of the number, without the dial prefix, into the first field.
        rule.type(0, phone.removePrefix("+227"))
        rule.type(1, "secret12")
        rule.tap("Se connecter")
        rule.waitForText("Choisissez votre formule")
        // Handled once: turning the phone back on the home screen does not open booking again.
        back(1)
        rule.waitForText("Service de taxi")
        scenario.recreate()
        rule.waitForText("Service de taxi")
        assertTrue(runCatching { rule.waitForText("Choisissez votre formule", timeoutMs = 3_000) }.isFailure)
    }
}
