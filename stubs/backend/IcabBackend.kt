/*
 * Stand-in for the iCab backend, which can't be had here: a small working replacement on the JDK's
 * HTTP server, bound to 127.0.0.1, with in-memory state seeded from seed.json beside this file. It
 * serves the client API under /api/client (JSON envelopes, bearer tokens, SSE) and /resource, and
 * offers in-process calls for what the dispatch office, the driver and the phone's SMS inbox do.
 * Start it on its own with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=icab.stub.backend.IcabBackendKt [-Dicab.backend.port=PORT]
 */
package icab.stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** An SMS the backend "sent": the phone's inbox, read by tests and runs. */
data class Sms(val phone: String, val text: String, val code: String)

/** A failure answered as an error envelope. */
class ApiFailure(val status: Int, val name: String, override val message: String) : Exception(message)

typealias Doc = MutableMap<String, Any?>

class IcabBackend(seedFile: File = File("stubs/backend/seed.json"), port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    private val seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
    private val seedDir = seedFile.absoluteFile.parentFile

    val services: List<Doc> = seed.getValue("services").jsonArray.map { fromJson(it) as Doc }
    val vehicules: List<Doc> = seed.getValue("vehicules").jsonArray.map { fromJson(it) as Doc }
    private val places: List<Doc> = seed.getValue("places").jsonArray.map { fromJson(it) as Doc }
    private val coupons: List<Doc> = seed.getValue("coupons").jsonArray.map { fromJson(it) as Doc }

    /** Every SMS sent, oldest first. */
    val smsOutbox = CopyOnWriteArrayList<Sms>()
    /** When false, /auth/otp/send answers that no code is needed. */
    @Volatile var otpRequired = true

    val clients = mutableListOf<Doc>()
    private val passwords = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, String>()
    private val otpCodes = mutableMapOf<String, Pair<String, Long>>()
    private val otpTokens = mutableMapOf<String, String>()
    val courses = mutableListOf<Doc>()
    val messages = mutableListOf<Doc>()
    val installs = mutableListOf<Doc>()
    private val pairings = mutableMapOf<String, Doc>()
    private val resources = mutableMapOf<String, ByteArray>()
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var release: Doc = (fromJson(seed.getValue("release")) as Doc)
    private var releaseBytes: ByteArray = File(seedDir, release["file"] as String).readBytes()

    private class Listener(val clientId: String, val courseId: String?) {
        val queue = LinkedBlockingQueue<String>()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): IcabBackend {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    // ── What the phone, the dispatch office and the driver do ──────────────────────────────────

    /** The code of the last SMS sent to [phone]. */
    fun lastCode(phone: String): String? = smsOutbox.lastOrNull { it.phone == phone }?.code

    fun client(telephone: String): Doc? = synchronized(this) { clients.firstOrNull { it["telephone"] == telephone } }

    /** Adds an account directly, as the office would. */
    fun addClient(telephone: String, password: String, noms: String, statutPiece: String = "__PIECE_VALIDEE__"): Doc = synchronized(this) {
        val c = newClient(noms, telephone, null, null, "__PARTICULIER__", statutPiece)
        passwords[telephone] = password
        c
    }

    fun setPieceStatus(telephone: String, statut: String, raison: String? = null) {
        val c = client(telephone) ?: error("no client $telephone")
        synchronized(this) {
            c["statutPiece"] = statut
            if (raison != null) (c.getOrPut("pieceIdentite") { mutableMapOf<String, Any?>() } as Doc)["raisonRejet"] = raison
        }
        push(c["_id"] as String, null, "client_updated")
    }

    /** How many realtime streams the account has open. */
    fun streams(telephone: String): Int = listeners.count { it.clientId == client(telephone)?.get("_id") }

    /** Forgets every token of the account, as when the office revokes its sessions. */
    fun revokeSessions(telephone: String) = synchronized(this) {
        val id = client(telephone)?.get("_id")
        tokens.values.removeAll { it == id }
    }

    fun assignDriver(courseId: String, noms: String, telephone: String, latitude: Double, longitude: Double) =
        moveRide(courseId, "__CONFIRMED__", "Chauffeur assigné", "$noms conduira votre course") {
            it["chauffeur"] = mutableMapOf<String, Any?>("_id" to "drv-" + telephone.takeLast(4), "noms" to noms, "telephone" to telephone,
                "position" to mutableMapOf<String, Any?>("latitude" to latitude, "longitude" to longitude, "updatedAt" to now()))
            it["vehicule"] = vehicules.first { v -> v["_id"] == (it["vehiculeId"] ?: "veh-corolla") }.filterKeys { k -> k != "serviceOverrides" }
        }

    fun moveDriver(courseId: String, latitude: Double, longitude: Double) = moveRide(courseId, null, null, null) {
        @Suppress("UNCHECKED_CAST")
        (it["chauffeur"] as Doc)["position"] = mutableMapOf<String, Any?>("latitude" to latitude, "longitude" to longitude, "updatedAt" to now())
    }

    fun driverArrived(courseId: String) = moveRide(courseId, "__WAITING__", "Chauffeur sur place", "Votre chauffeur vous attend")
    fun startRide(courseId: String) = moveRide(courseId, "__STARTED__", "Course démarrée", "Bon voyage")
    fun completeRide(courseId: String) = moveRide(courseId, "__COMPLETED__", "Course terminée", "Merci d'avoir voyagé avec iCab") {
        val c = clients.first { c -> c["_id"] == clientOf(it) }
        c["coursesCompletedCount"] = (c["coursesCompletedCount"] as Number).toInt() + 1
    }

    /** Publishes a new release for the update check; its size and sha256 are those of [bytes]. */
    fun publishRelease(versionCode: Int, versionName: String, mandatory: Boolean, bytes: ByteArray, minSupportedVersionCode: Int = 1) = synchronized(this) {
        release = mutableMapOf("platform" to "android", "versionName" to versionName, "versionCode" to versionCode,
            "minSupportedVersionCode" to minSupportedVersionCode, "mandatory" to mandatory, "file" to "icab-$versionName.apk",
            "publishedAt" to now(), "releaseNotes" to "Version $versionName")
        releaseBytes = bytes
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val query = parseQuery(ex.requestURI.rawQuery)
            when {
                path == "/resource" -> {
                    authClient(ex)
                    val bytes = synchronized(this) { resources[query["url"]] } ?: throw ApiFailure(404, "__NOT_FOUND__", "Ressource introuvable.")
                    send(ex, 200, "image/jpeg", bytes)
                }
                path.startsWith("/releases/") -> synchronized(this) {
                    if (path.removePrefix("/releases/") != release["file"].toString().substringAfterLast('/')) throw ApiFailure(404, "__NOT_FOUND__", "Fichier introuvable.")
                    releaseBytes
                }.let { send(ex, 200, "application/vnd.android.package-archive", it) }
                path.startsWith("/api/client/") -> route(ex, ex.requestMethod, path.removePrefix("/api/client"), query)
                else -> throw ApiFailure(404, "__NOT_FOUND__", "Route inconnue : $path")
            }
        } catch (e: ApiFailure) {
            respond(ex, e.status, mapOf("success" to false, "error" to mapOf("name" to e.name, "message" to e.message)))
        } catch (e: IOException) {
            // The peer went away (an SSE stream the app closed).
        } catch (e: Exception) {
            respond(ex, 500, mapOf("success" to false, "error" to mapOf("name" to "__SERVER_ERROR__", "message" to (e.message ?: e.toString()))))
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, method: String, path: String, query: Map<String, String>) {
        val body by lazy { readBody(ex) }
        val data: Any? = when ("$method $path") {
            "POST /auth/otp/send" -> sendOtp(str(json(body), "phone"))
            "POST /auth/otp/verify" -> json(body).let { verifyOtp(str(it, "phone"), str(it, "code")) }
            "POST /auth/register" -> register(ex, multipart(ex, body))
            "POST /auth/login" -> json(body).let { login(str(it, "telephone"), str(it, "password")) }
            "POST /auth/logout" -> synchronized(this) { tokens.remove(bearer(ex)); mapOf("loggedOut" to true) }
            "POST /auth/password-reset/request" -> requestReset(str(json(body), "telephone"))
            "POST /auth/password-reset/confirm" -> json(body).let { confirmReset(str(it, "telephone"), str(it, "otpCode"), str(it, "password")) }
            "POST /auth/pairing/start" -> startPairing(str(json(body), "telephone"))
            "GET /auth/pairing/poll" -> synchronized(this) { mapOf("status" to pairing(query["sessionId"])["status"]) }
            "POST /auth/pairing/exchange" -> exchangePairing(str(json(body), "sessionId"))
            "GET /auth/pairing/pending" -> pendingPairing(authClient(ex))
            "POST /auth/pairing/approve" -> json(body).let { approvePairing(authClient(ex), str(it, "sessionId"), (it["selectedNumber"] as? JsonPrimitive)?.content?.toIntOrNull()) }
            "POST /auth/pairing/reject" -> rejectPairing(authClient(ex), str(json(body), "sessionId"))
            "GET /me" -> authClient(ex)
            "POST /me/piece" -> uploadPiece(authClient(ex), multipart(ex, body))
            "GET /courses" -> listCourses(authClient(ex), query)
            "POST /courses" -> createCourse(authClient(ex), json(body))
            "POST /position" -> json(body).let { reportPosition(authClient(ex), num(it, "latitude"), num(it, "longitude")) }
            "GET /stream" -> return stream(ex, authClient(ex)["_id"] as String, null)
            "GET /services" -> services.filter { query["categorie"] == null || it["categorie"] == query["categorie"] }
            "GET /vehicules" -> vehicules.filter { usableFor(it, query["categorie"]) }
            "GET /geocode" -> searchPlaces(query["q"].orEmpty(), query["limit"]?.toIntOrNull() ?: 5)
            "GET /reverse-geocode" -> nearestPlace(query.getValue("lat").toDouble(), query.getValue("lon").toDouble())
            "GET /route" -> routeBetween(latLng(query.getValue("from")), latLng(query.getValue("to")))
            "POST /coupons/validate" -> validateCoupon(str(json(body), "code"))
            "GET /messages" -> authClient(ex).let { c -> synchronized(this) { messages.filter { it["clientId"] == c["_id"] }.reversed() } }
            "POST /install/register" -> synchronized(this) { installs.add(fromJson(json(body)) as Doc); mapOf("registered" to true) }
            "GET /app-version/latest" -> latestRelease(query["platform"])
            else -> {
                val m = Regex("/courses/([^/]+)(/cancel|/stream)?").matchEntire(path) ?: throw ApiFailure(404, "__NOT_FOUND__", "Route inconnue : $path")
                val client = authClient(ex)
                val course = synchronized(this) { courses.firstOrNull { it["_id"] == m.groupValues[1] && clientOf(it) == client["_id"] } }
                    ?: throw ApiFailure(404, "__NOT_FOUND__", "Course introuvable.")
                when (method + m.groupValues[2]) {
                    "GET" -> course
                    "GET/stream" -> return stream(ex, client["_id"] as String, course["_id"] as String)
                    "POST/cancel" -> cancelCourse(course, (json(body)["raison"] as? JsonPrimitive)?.content)
                    else -> throw ApiFailure(405, "__NOT_FOUND__", "Méthode non prise en charge.")
                }
            }
        }
        respond(ex, 200, mapOf("success" to true, "data" to data))
    }

    // ── Auth ──────────────────────────────────────────────────────────────────────────────────

    private fun sendOtp(phone: String): Any = synchronized(this) {
        if (!otpRequired) return mapOf("sent" to false, "skipped" to true, "otpRequired" to false)
        textCode(phone, "Votre code de vérification iCab")
        mapOf("sent" to true, "skipped" to false, "otpRequired" to true)
    }

    private fun textCode(phone: String, what: String) {
        val code = (random.nextInt(900_000) + 100_000).toString()
        otpCodes[phone] = code to System.currentTimeMillis() + 10 * 60_000
        smsOutbox.add(Sms(phone, "<#> $what : $code", code))
        println("[backend] SMS to $phone: $what : $code")
    }

    private fun checkCode(phone: String, code: String) {
        val (expected, until) = otpCodes[phone] ?: throw ApiFailure(400, "__OTP_INVALID__", "Aucun code n'a été envoyé à ce numéro.")
        if (System.currentTimeMillis() > until) throw ApiFailure(400, "__OTP_EXPIRED__", "Le code a expiré.")
        if (code != expected) throw ApiFailure(400, "__OTP_INVALID__", "Code incorrect.")
        otpCodes.remove(phone)
    }

    private fun verifyOtp(phone: String, code: String): Any = synchronized(this) {
        if (otpRequired || code.isNotEmpty()) checkCode(phone, code)
        val token = UUID.randomUUID().toString()
        otpTokens[token] = phone
        mapOf("verified" to true, "token" to token, "accountExists" to (client(phone) != null), "skipped" to !otpRequired)
    }

    private fun register(ex: HttpExchange, form: Map<String, Part>): Any = synchronized(this) {
        fun field(name: String) = form[name]?.text?.takeIf { it.isNotBlank() }
        val telephone = field("telephone") ?: throw ApiFailure(400, "__INVALID_ENTRIES__", "Téléphone obligatoire.")
        if (otpTokens[ex.requestHeaders.getFirst("X-OTP-Token")] != telephone) throw ApiFailure(401, "__OTP_INVALID__", "Numéro non vérifié.")
        if (client(telephone) != null) throw ApiFailure(409, "__COMPTE_EXISTANT__", "Un compte existe déjà avec ce numéro.")
        val password = field("password") ?: throw ApiFailure(400, "__INVALID_ENTRIES__", "Mot de passe obligatoire.")
        if (password != form["confirmPassword"]?.text) throw ApiFailure(400, "__INVALID_ENTRIES__", "Les mots de passe diffèrent.")
        val recto = form["pieceRecto"]?.bytes ?: throw ApiFailure(400, "__INVALID_ENTRIES__", "Photo recto obligatoire.")
        val c = newClient(field("noms") ?: throw ApiFailure(400, "__INVALID_ENTRIES__", "Nom obligatoire."), telephone,
            field("email"), field("genre"), field("type") ?: "__PARTICULIER__", "__PIECE_EN_ATTENTE__")
        c["pieceIdentite"] = piece(c, field("pieceType"), field("pieceNumero"), recto, form["pieceVerso"]?.bytes)
        passwords[telephone] = password
        otpTokens.values.remove(telephone)
        mapOf("clientId" to c["_id"], "code" to c["code"], "coursesRattachees" to 0, "token" to newToken(c))
    }

    private fun login(telephone: String, password: String): Any = synchronized(this) {
        val c = client(telephone)
        if (c == null || passwords[telephone] != password) throw ApiFailure(401, "__IDENTIFIANTS_INVALIDES__", "Téléphone ou mot de passe incorrect.")
        mapOf("user" to c, "token" to newToken(c))
    }

    private fun requestReset(telephone: String): Any = synchronized(this) {
        client(telephone) ?: throw ApiFailure(404, "__NOT_FOUND__", "Aucun compte avec ce numéro.")
        textCode(telephone, "Votre code de réinitialisation iCab")
        mapOf("sent" to true)
    }

    private fun confirmReset(telephone: String, code: String, password: String): Any = synchronized(this) {
        client(telephone) ?: throw ApiFailure(404, "__NOT_FOUND__", "Aucun compte avec ce numéro.")
        checkCode(telephone, code)
        passwords[telephone] = password
        emptyMap<String, Any?>()
    }

    private fun authClient(ex: HttpExchange): Doc = synchronized(this) {
        val id = tokens[bearer(ex)] ?: throw ApiFailure(401, "__INVALID_SESSION__", "Session invalide ou expirée.")
        clients.first { it["_id"] == id }
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun newToken(c: Doc) = UUID.randomUUID().toString().also { tokens[it] = c["_id"] as String }

    private fun newClient(noms: String, telephone: String, email: String?, genre: String?, type: String, statutPiece: String): Doc {
        val c = mutableMapOf<String, Any?>("_id" to UUID.randomUUID().toString(), "noms" to noms, "telephone" to telephone,
            "email" to email, "genre" to genre, "type" to type, "code" to "CL" + (1000 + clients.size), "role" to "__CLIENT__",
            "statut" to "__ACTIVE__", "statutPiece" to statutPiece, "coursesCompletedCount" to 0, "pointsFidelite" to 0, "createdAt" to now())
        clients.add(c)
        return c
    }

    // ── Pairing (the browser's side, then the phone's) ────────────────────────────────────────

    private fun startPairing(telephone: String): Any = synchronized(this) {
        client(telephone) ?: throw ApiFailure(404, "__NOT_FOUND__", "Aucun compte avec ce numéro.")
        val number = 10 + random.nextInt(90)
        val choices = (generateSequence { 10 + random.nextInt(90) }.filter { it != number }.distinct().take(2).toList() + number).shuffled(random)
        val p = mutableMapOf<String, Any?>("sessionId" to UUID.randomUUID().toString(), "telephone" to telephone, "method" to "NUMBER_MATCH",
            "number" to number, "choices" to choices, "status" to "PENDING", "expiresAt" to Instant.now().plusSeconds(300).toString())
        pairings[p["sessionId"] as String] = p
        mapOf("sessionId" to p["sessionId"], "method" to "NUMBER_MATCH", "payload" to mapOf("number" to number), "expiresAt" to p["expiresAt"])
    }

    private fun pairing(id: String?): Doc = pairings[id]?.also {
        if (it["status"] == "PENDING" && Instant.parse(it["expiresAt"] as String).isBefore(Instant.now())) it["status"] = "EXPIRED"
    } ?: throw ApiFailure(404, "__NOT_FOUND__", "Demande de connexion introuvable.")

    private fun pendingPairing(c: Doc): Any = synchronized(this) {
        val p = pairings.values.map { pairing(it["sessionId"] as String) }.firstOrNull { it["telephone"] == c["telephone"] && it["status"] == "PENDING" }
        mapOf("pending" to p?.filterKeys { it in setOf("sessionId", "method", "choices", "expiresAt") })
    }

    private fun ownPending(c: Doc, sessionId: String): Doc = pairing(sessionId).also {
        if (it["telephone"] != c["telephone"] || it["status"] != "PENDING") throw ApiFailure(404, "__NOT_FOUND__", "Demande de connexion introuvable.")
    }

    private fun approvePairing(c: Doc, sessionId: String, selected: Int?): Any = synchronized(this) {
        val p = ownPending(c, sessionId)
        if (p["method"] == "NUMBER_MATCH" && selected != p["number"]) {
            p["status"] = "REJECTED"
            throw ApiFailure(400, "__INVALID_ENTRIES__", "Le nombre choisi ne correspond pas à celui du navigateur.")
        }
        p["status"] = "APPROVED"
        mapOf("status" to "APPROVED")
    }

    private fun rejectPairing(c: Doc, sessionId: String): Any = synchronized(this) {
        ownPending(c, sessionId)["status"] = "REJECTED"
        mapOf("status" to "REJECTED")
    }

    private fun exchangePairing(sessionId: String): Any = synchronized(this) {
        val p = pairing(sessionId)
        if (p["status"] != "APPROVED") throw ApiFailure(403, "__NOT_AUTHORIZED__", "Connexion non approuvée.")
        p["status"] = "EXCHANGED"
        val c = client(p["telephone"] as String)!!
        mapOf("user" to c, "token" to newToken(c))
    }

    // ── Client ────────────────────────────────────────────────────────────────────────────────

    private fun piece(c: Doc, type: String?, numero: String?, recto: ByteArray, verso: ByteArray?): Doc {
        fun store(side: String, bytes: ByteArray) = "/uploads/${c["_id"]}/$side-${UUID.randomUUID()}.jpg".also { resources[it] = bytes }
        return mutableMapOf("type" to type, "numero" to numero, "photoRecto" to mapOf("url" to store("recto", recto)),
            "photoVerso" to verso?.let { mapOf("url" to store("verso", it)) })
    }

    private fun uploadPiece(c: Doc, form: Map<String, Part>): Any {
        synchronized(this) {
            val recto = form["photoRecto"]?.bytes ?: throw ApiFailure(400, "__INVALID_ENTRIES__", "Photo recto obligatoire.")
            c["pieceIdentite"] = piece(c, form["type"]?.text, form["numero"]?.text, recto, form["photoVerso"]?.bytes)
            c["statutPiece"] = "__PIECE_EN_ATTENTE__"
        }
        push(c["_id"] as String, null, "client_updated")
        return emptyMap<String, Any?>()
    }

    // ── Rides ─────────────────────────────────────────────────────────────────────────────────

    private fun clientOf(course: Doc): Any? = (course["client"] as Map<*, *>)["_id"]

    private fun listCourses(c: Doc, query: Map<String, String>): Any = synchronized(this) {
        val page = query["page"]?.toIntOrNull() ?: 1
        val limit = query["limit"]?.toIntOrNull() ?: 10
        val status = query["status"]?.let(::statusKey)
        val mine = courses.filter { clientOf(it) == c["_id"] && (status == null || statusKey(it["status"] as String) == status) }.reversed()
        mapOf("data" to mine.drop((page - 1) * limit).take(limit),
            "pagination" to mapOf("total" to mine.size, "page" to page, "limit" to limit, "totalPages" to (mine.size + limit - 1) / limit))
    }

    private fun statusKey(s: String) = s.uppercase().filter { it != '_' }

    private fun createCourse(c: Doc, req: JsonObject): Any {
        val course = synchronized(this) {
            val service = services.firstOrNull { it["_id"] == str(req, "serviceId") } ?: throw ApiFailure(400, "__INVALID_ENTRIES__", "Service inconnu.")
            val vehiculeId = (req["vehiculeId"] as? JsonPrimitive)?.content
            val vehicule = vehiculeId?.let { id -> vehicules.firstOrNull { it["_id"] == id } ?: throw ApiFailure(400, "__INVALID_ENTRIES__", "Véhicule inconnu.") }
            @Suppress("UNCHECKED_CAST")
            val lieu = fromJson(req.getValue("lieu")) as Doc
            val location = service["categorie"] == "LOCATION"
            if (location && ((lieu["zones"] as? List<*>)?.size ?: 0) < 3) throw ApiFailure(400, "__INVALID_ENTRIES__", "La zone demande au moins 3 points.")
            if (!location && (lieu["depart"] == null || lieu["arrivee"] == null)) throw ApiFailure(400, "__INVALID_ENTRIES__", "Départ et arrivée obligatoires.")
            val base = vehicule?.let { priceFor(it, service) } ?: (service["montant"] as Number).toDouble()
            val coupon = (req["couponCode"] as? JsonPrimitive)?.content?.let { code -> coupons.firstOrNull { it["code"] == code && it["actif"] == true } }
            val reduction = coupon?.let { reductionOf(it, base) } ?: 0.0
            val course = mutableMapOf<String, Any?>("_id" to UUID.randomUUID().toString(), "code" to "CR" + (10_000 + courses.size + 1),
                "status" to "__PENDING__", "date" to str(req, "date"), "heure" to fromJson(req.getValue("heure")), "lieu" to lieu,
                "service" to service, "vehiculeId" to vehiculeId, "commentaires" to (req["commentaires"] as? JsonPrimitive)?.content,
                "client" to c.filterKeys { it in setOf("_id", "code", "noms", "telephone", "email") },
                "montantHT" to base, "montantTTC" to base - reduction, "createdAt" to now(),
                "coupon" to coupon?.let { mapOf("code" to it["code"], "montantReduction" to reduction, "type" to it["type"]) })
            if (!location) course["route"] = routeBetween(latLngOf(lieu["depart"]), latLngOf(lieu["arrivee"]))
            courses.add(course)
            note(c["_id"] as String, course, "Course enregistrée", "Votre demande ${course["code"]} a été reçue.")
            course
        }
        push(c["_id"] as String, course["_id"] as String, "course_updated")
        return mapOf("courseId" to course["_id"], "id" to course["_id"], "code" to course["code"], "message" to "Course créée.")
    }

    private fun priceFor(v: Doc, service: Doc): Double {
        @Suppress("UNCHECKED_CAST")
        val o = (v["serviceOverrides"] as List<Doc>).firstOrNull { it["service"] == service["_id"] && it["actif"] != false && (it["montant"] as Number).toDouble() > 0 }
        return (o?.get("montant") as Number? ?: service["montant"] as Number).toDouble()
    }

    private fun reductionOf(coupon: Doc, montant: Double): Double {
        val valeur = (coupon["valeur"] as Number).toDouble()
        return if (coupon["type"] == "POURCENTAGE") montant * valeur / 100 else minOf(valeur, montant)
    }

    private fun validateCoupon(code: String): Any = synchronized(this) {
        val coupon = coupons.firstOrNull { it["code"] == code.trim().uppercase() }
        when {
            coupon == null -> mapOf("valid" to false, "raison" to "Code promo inconnu.")
            coupon["actif"] != true -> mapOf("valid" to false, "raison" to "Ce code promo n'est plus valable.")
            else -> mapOf("valid" to true, "montantReduction" to coupon["valeur"], "type" to coupon["type"])
        }
    }

    private fun cancelCourse(course: Doc, raison: String?): Any {
        synchronized(this) {
            if (statusKey(course["status"] as String) !in setOf("PENDING", "CONFIRMED", "WAITING")) {
                throw ApiFailure(400, "__INVALID_ENTRIES__", "Cette course ne peut plus être annulée.")
            }
            course["status"] = "__CANCELLED__"
            course["canceledAt"] = now()
            course["messageAnnulation"] = raison
            note(clientOf(course) as String, course, "Course annulée", "La course ${course["code"]} est annulée.")
        }
        push(clientOf(course) as String, course["_id"] as String, "course_updated")
        return mapOf("cancelled" to true)
    }

    private fun reportPosition(c: Doc, latitude: Double, longitude: Double): Any = synchronized(this) {
        val active = courses.lastOrNull { clientOf(it) == c["_id"] && statusKey(it["status"] as String) in setOf("CONFIRMED", "WAITING", "STARTED") }
        @Suppress("UNCHECKED_CAST")
        active?.let { (it["client"] as Doc)["position"] = mapOf("latitude" to latitude, "longitude" to longitude, "updatedAt" to now()) }
        mapOf("updated" to (active != null), "courseCode" to active?.get("code"))
    }

    private fun moveRide(courseId: String, status: String?, titre: String?, contenu: String?, change: (Doc) -> Unit = {}) {
        val clientId = synchronized(this) {
            val course = courses.first { it["_id"] == courseId }
            if (status != null) course["status"] = status
            change(course)
            course["updatedAt"] = now()
            if (titre != null) note(clientOf(course) as String, course, titre, "$contenu (${course["code"]}).")
            clientOf(course) as String
        }
        push(clientId, courseId, "course_updated")
    }

    private fun note(clientId: String, course: Doc, titre: String, contenu: String) {
        messages.add(mutableMapOf("_id" to UUID.randomUUID().toString(), "clientId" to clientId, "titre" to titre, "contenu" to contenu,
            "type" to "COURSE", "courseCode" to course["code"], "lu" to false, "createdAt" to now()))
    }

    // ── Booking data ──────────────────────────────────────────────────────────────────────────

    private fun usableFor(v: Doc, categorie: String?) = when (categorie) {
        "COURSE" -> v["utilisableCourse"] == true
        "LOCATION" -> v["utilisableLocation"] == true
        else -> true
    }

    private fun fold(s: String) = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

    private fun geocodeResult(p: Doc, id: Int) = mapOf("place_id" to id, "lat" to p["latitude"].toString(), "lon" to p["longitude"].toString(),
        "display_name" to p["adresse"])

    private fun searchPlaces(q: String, limit: Int): Any {
        val words = fold(q).split(' ').filter { it.isNotBlank() }
        return places.withIndex().filter { (_, p) -> words.all { fold(p["adresse"] as String).contains(it) } }
            .take(limit).map { (i, p) -> geocodeResult(p, i) }
    }

    private fun nearestPlace(lat: Double, lon: Double): Any =
        places.withIndex().minBy { (_, p) -> km(lat, lon, p["latitude"] as Double, p["longitude"] as Double) }.let { (i, p) -> geocodeResult(p, i) }

    private fun latLng(s: String) = s.split(',').map { it.trim().toDouble() }.let { it[0] to it[1] }

    private fun latLngOf(lieu: Any?) = (lieu as Map<*, *>).let { (it["latitude"] as Number).toDouble() to (it["longitude"] as Number).toDouble() }

    /** A straight LineString between the two points, at 30 km/h. */
    private fun routeBetween(from: Pair<Double, Double>, to: Pair<Double, Double>): Map<String, Any?> {
        val meters = km(from.first, from.second, to.first, to.second) * 1000
        val coords = (0..4).map { i -> listOf(from.second + (to.second - from.second) * i / 4, from.first + (to.first - from.first) * i / 4) }
        return mapOf("distanceMeters" to meters, "durationSeconds" to meters / (30_000.0 / 3600),
            "geometry" to mapOf("type" to "LineString", "coordinates" to coords))
    }

    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.PI / 180
        val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
        return 6371 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun latestRelease(platform: String?): Any = synchronized(this) {
        if (platform != release["platform"]) throw ApiFailure(404, "__NOT_FOUND__", "Aucune version pour $platform.")
        val sha = MessageDigest.getInstance("SHA-256").digest(releaseBytes).joinToString("") { "%02x".format(it) }
        release.filterKeys { it != "platform" && it != "file" } + mapOf("url" to "$baseUrl/releases/" + release["file"].toString().substringAfterLast('/'),
            "sizeBytes" to releaseBytes.size, "sha256" to sha)
    }

    // ── Realtime ──────────────────────────────────────────────────────────────────────────────

    private fun push(clientId: String, courseId: String?, type: String) {
        val event = toJson(mapOf("type" to type, "data" to mapOf("courseId" to courseId, "queryKeys" to listOfNotNull("courses", courseId)))).toString()
        listeners.filter { it.clientId == clientId && (it.courseId == null || it.courseId == courseId) }.forEach { it.queue.add(event) }
    }

    private fun stream(ex: HttpExchange, clientId: String, courseId: String?) {
        val listener = Listener(clientId, courseId)
        listeners.add(listener)
        try {
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            out.write(": connected\n\n".toByteArray()); out.flush()
            while (true) {
                val event = listener.queue.poll(10, TimeUnit.SECONDS)
                out.write((if (event == null) ": ping\n\n" else "data: $event\n\n").toByteArray())
                out.flush()
            }
        } finally {
            listeners.remove(listener)
        }
    }

    // ── Wire helpers ──────────────────────────────────────────────────────────────────────────

    private fun respond(ex: HttpExchange, status: Int, body: Any?) =
        send(ex, status, "application/json; charset=utf-8", toJson(body).toString().toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun readBody(ex: HttpExchange): ByteArray = ex.requestBody.readBytes()

    private fun json(body: ByteArray): JsonObject =
        if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body.decodeToString()).jsonObject

    private fun str(o: JsonObject, key: String): String =
        (o[key] as? JsonPrimitive)?.content ?: throw ApiFailure(400, "__INVALID_ENTRIES__", "Champ manquant : $key")

    private fun num(o: JsonObject, key: String): Double =
        (o[key] as? JsonPrimitive)?.doubleOrNull ?: throw ApiFailure(400, "__INVALID_ENTRIES__", "Champ manquant : $key")

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** A multipart/form-data part: text fields keep [text], files their [bytes]. */
    class Part(val bytes: ByteArray, val filename: String?) {
        val text: String get() = bytes.decodeToString()
    }

    private fun multipart(ex: HttpExchange, body: ByteArray): Map<String, Part> {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = ("--" + type.substringAfter("boundary=", "").trim('"')).toByteArray(Charsets.ISO_8859_1)
        if (boundary.size <= 2) throw ApiFailure(400, "__INVALID_ENTRIES__", "Formulaire multipart attendu.")
        val parts = mutableMapOf<String, Part>()
        var at = indexOf(body, boundary, 0)
        while (at >= 0) {
            val start = at + boundary.size + 2
            val next = indexOf(body, boundary, start)
            if (next < 0 || start > body.size) break
            val chunk = body.copyOfRange(start, next - 2)
            val split = indexOf(chunk, "\r\n\r\n".toByteArray(), 0)
            val headers = String(chunk, 0, split, Charsets.UTF_8)
            val disposition = headers.lines().first { it.startsWith("Content-Disposition", ignoreCase = true) }
            val name = Regex("name=\"?([^\";,]+)").find(disposition)!!.groupValues[1]
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            parts[name] = Part(chunk.copyOfRange(split + 4, chunk.size), filename)
            at = next
        }
        return parts
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun now() = Instant.now().toString()
}

/** JSON tree to maps, lists and plain values. */
fun fromJson(e: JsonElement): Any? = when (e) {
    is JsonNull -> null
    is JsonObject -> e.mapValuesTo(mutableMapOf()) { fromJson(it.value) }
    is JsonArray -> e.map { fromJson(it) }
    is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.content.toIntOrNull() ?: e.doubleOrNull
}

/** Maps, lists and plain values to a JSON tree. */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is List<*> -> JsonArray(v.map { toJson(it) })
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    else -> JsonPrimitive(v.toString())
}

fun main(args: Array<String>) {
    val port = args.firstOrNull() ?: System.getProperty("icab.backend.port", "8080")
    val backend = IcabBackend(port = port.toInt()).start()
    println("iCab backend replacement on ${backend.baseUrl} (SMS codes are printed here)")
    Thread.currentThread().join()
}
