/*
 * Tests the data layer below the screens: repositories taken from the Koin graph the application
 * builds, which talk to the backend, plus one ApiClient built directly over Ktor's MockEngine. The
 * helpers ok and err unwrap a result and throw IllegalStateException, with the result in the
 * message, when the other kind comes back. signedIn adds an account and logs in through
 * AuthRepository, which leaves SessionManager authenticated for the calls that follow. Koin is
 * stopped after every test.
 */
package com.jalrovik.icab.shared.data

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.data.api.CoursesApi
import com.jalrovik.icab.shared.data.api.MessagesApi
import com.jalrovik.icab.shared.data.api.ServicesApi
import com.jalrovik.icab.shared.data.api.sharedJson
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.HeureCourse
import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.LieuCourse
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.domain.repository.CouponRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.GeocodeRepository
import com.jalrovik.icab.shared.domain.repository.RoutingRepository
import com.jalrovik.icab.shared.domain.repository.ServiceRepository
import com.jalrovik.icab.shared.domain.repository.VehiculeRepository
import com.jalrovik.icab.test.IcabTestRunner
import com.jalrovik.icab.test.IcabTestRunner.Companion.backend
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

/** The app's repositories, as Koin builds them at start, against the backend replacement. */
@RunWith(IcabTestRunner::class)
class BackendDataTest {
    /**
     * The reified type lets each call name only the type it wants from the graph.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    /**
     * A safe cast followed by an elvis, so a Failure and a Success whose data is null both end in
     * error().
     */
    private fun <T> ok(r: ApiResult<T>): T = (r as? ApiResult.Success)?.data ?: error("expected success, got $r")
    private fun err(r: ApiResult<*>): AppError = (r as? ApiResult.Failure)?.error ?: error("expected failure, got $r")

    /**
     * Returns the phone once logged in, so a test can wait for that account's event stream.
     */
    private fun signedIn(): String = IcabTestRunner.newPhone().also {
        backend.addClient(it, "secret12", "Awa Issa")
        runBlocking { ok(koin<AuthRepository>().login(it, "secret12")) }
    }

    @After fun tearDown() { stopKoin() }

    /**
     * Every call gets the same body, success true with no data field; since ok also rejects null
     * data, each API must still produce non-null data from it.
     */
    @Test fun aSuccessSentWithoutDataIsASuccess() = runBlocking {
        // MockEngine answers any request with that body and a JSON content type, and the responses
        // are parsed with the shared sharedJson configuration.
        val client = ApiClient(HttpClient(MockEngine { respond("{\"success\":true}", headers = headersOf(HttpHeaders.ContentType, "application/json")) }) {
            install(ContentNegotiation) { json(sharedJson) }
        })
        val courses = CoursesApi(client)
        listOf(
            ClientApi(client).changePassword("secret12", "secret34"),
            courses.reportPosition(13.5, 2.1),
            courses.cancel("c1"),
            ServicesApi(client).list(),
            MessagesApi(client).list(),
        ).forEach { ok(it) }
    }

    @Test fun loginChecksThePasswordAndOpensTheSession() = runBlocking {
        val phone = IcabTestRunner.newPhone()
        backend.addClient(phone, "secret12", "Awa Issa")
        // A wrong password must come back as IdentifiantsInvalides, and only the right one returns
        // the user and authenticates the session.
        assertTrue(err(koin<AuthRepository>().login(phone, "wrong")) is AppError.IdentifiantsInvalides)
        assertEquals("Awa Issa", ok(koin<AuthRepository>().login(phone, "secret12")).user.noms)
        assertTrue(koin<SessionManager>().state.value is SessionState.Authenticated)
    }

    @Test fun otpIsVerifiedOnlyWithTheCodeSentBySms() = runBlocking {
        val phone = IcabTestRunner.newPhone()
        val auth = koin<AuthRepository>()
        assertTrue(ok(auth.sendOtp(phone)).sent)
        val code = backend.lastCode(phone)!!
        // Chooses a wrong code that cannot equal the real one: 222222 when the real code is
        // 111111, otherwise 111111.
        assertTrue(err(auth.verifyOtp(phone, if (code == "111111") "222222" else "111111")) is AppError.OtpInvalid)
        val verified = ok(auth.verifyOtp(phone, code))
        // A fresh number has no account, so accountExists must be false.
        assertTrue(verified.verified && !verified.accountExists)
    }

    @Test fun registerSendsTheFormAndThePhotos() = runBlocking {
        val phone = IcabTestRunner.newPhone()
        val auth = koin<AuthRepository>()
        ok(auth.sendOtp(phone))
        // The token from verifyOtp is what register carries as otpToken.
        val token = ok(auth.verifyOtp(phone, backend.lastCode(phone)!!)).token
        // Four known bytes, so that the image read back can be compared byte for byte.
        val recto = FileBytes(byteArrayOf(1, 2, 3, 4), "piece-recto.jpg", "image/jpeg")
        val payload = RegisterPayload("Moussa Ali", phone, null, "__HOMME__", "__PARTICULIER__", "pw123456", "pw123456",
            "__CNI__", "NE-42", recto, otpToken = token)
        ok(auth.register(payload))
        val user = ok(auth.login(phone, "pw123456")).user
        assertEquals("__PIECE_EN_ATTENTE__", user.statutPiece)
        assertEquals("NE-42", user.pieceIdentite?.numero)
        // loadPieceImage fetches the stored recto by its URL and must return exactly the uploaded
        // bytes.
        assertEquals(listOf<Byte>(1, 2, 3, 4), koin<ClientRepository>().loadPieceImage(user.pieceIdentite?.photoRecto?.url)?.toList())
        // Registering the same payload a second time must fail with a recognised error rather than
        // Unknown.
        assertTrue(err(auth.register(payload)) !is AppError.Unknown)
    }

    @Test fun ridesArePricedListedAndCancelled() = runBlocking {
        signedIn()
        val courses = koin<CourseRepository>()
        val depart = Lieu("Grand Marché", 13.5128, 2.1128)
        val arrivee = Lieu("Aéroport", 13.4815, 2.1837)
        val req = CreateCourseRequest("svc-course", "2026-12-20T08:00:00Z", HeureCourse("2026-12-20T08:00:00Z"),
            LieuCourse(depart, arrivee), couponCode = "MOINS500", vehiculeId = "veh-corolla")
        val created = ok(courses.createCourse("", req))
        val page = ok(courses.listCourses(1, 10))
        // The fresh account's first page must hold this ride and no other.
        assertEquals(listOf(created.code), page.data.map { it.code })
        val course = page.data.single()
        assertEquals(1500.0, course.montantTTC!!, 0.01)
        assertEquals("Grand Marché", course.lieu?.depart?.nom)
        assertEquals("2026-12-20T08:00:00Z", course.heure?.depart)
        // The first cancel, with a reason, succeeds and the ride reads as cancelled; a second
        // cancel without a reason must be refused as InvalidEntries.
        assertTrue(ok(courses.cancelCourse(course.id, "Plus besoin")).cancelled)
        assertEquals("__CANCELLED__", ok(courses.getCourse(course.id)).status)
        assertTrue(err(courses.cancelCourse(course.id, null)) is AppError.InvalidEntries)
    }

    @Test fun bookingDataComesFromTheSeed() = runBlocking {
        signedIn()
        // Each list must hold exactly the seeded entries for the filter it is given.
        assertEquals(listOf("svc-location"), ok(koin<ServiceRepository>().listServices("LOCATION")).map { it.id })
        assertEquals(listOf("veh-corolla"), ok(koin<VehiculeRepository>().listVehicules("COURSE")).map { it.id })
        assertEquals(listOf("Aéroport Diori Hamani"), ok(koin<GeocodeRepository>().search("aeroport")).map { it.nom })
        assertEquals("Pont Kennedy", ok(koin<GeocodeRepository>().reverse(13.5066, 2.1090)).nom)
        val route = ok(koin<RoutingRepository>().route(13.5128, 2.1128, 13.4815, 2.1837))
        // A range rather than an exact distance, plus a check that the geometry is a GeoJSON
        // LineString.
        assertTrue(route.distanceKm in 8.0..9.0 && route.geometryGeoJson.contains("LineString"))
        // An expired coupon still comes back as a Success, one whose valid flag is false.
        assertEquals(false, ok(koin<CouponRepository>().validate("EXPIRE", "+22790000000")).valid)
    }

    @Test fun theStreamPushesAnEventWhenTheRideChanges() = runBlocking {
        val phone = signedIn()
        val created = ok(koin<CourseRepository>().createCourse("", CreateCourseRequest("svc-course", "2026-12-20T08:00:00Z",
            HeureCourse(), LieuCourse(Lieu("A", 13.51, 2.11), Lieu("B", 13.52, 2.12)))))
        val realtime = koin<ClientRealtime>()
        // The stream is started, and the collector is launched with async before the driver is
        // assigned, so the first event is not missed.
        realtime.start()
        val event = async { withTimeout(10_000) { realtime.events.first() } }
        // Polls every 50 ms until the backend counts an open stream for this phone, and gives up
        // after 10 s.
        withTimeout(10_000) { while (backend.streams(phone) == 0) delay(50) }
        backend.assignDriver(created.id!!, "Ibrahim", "+22791112233", 13.515, 2.115)
        // The pushed event must name the ride that was just changed.
        assertEquals(created.id, withTimeout(10_000) { event.await() }.data?.courseId)
    }
}
