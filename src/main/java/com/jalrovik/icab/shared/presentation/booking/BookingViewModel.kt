/*
 * Drives the booking flow by keeping one BookingUiState in a MutableStateFlow and exposing it
 * read-only as state. Each public method either changes the draft synchronously through update and
 * copy, or launches a coroutine in viewModelScope that calls a repository and folds the ApiResult
 * back into state as data or error. Setting departure or arrival recomputes a straight-line
 * haversine distance and clears any detailed route. computeRoute later replaces that with the
 * routing result. submitCourse checks the draft, builds a CreateCourseRequest and, on success,
 * records the created course code.
 */
package com.jalrovik.icab.shared.presentation.booking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.HeureCourse
import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.LieuCourse
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.Vehicule
import com.jalrovik.icab.shared.data.model.isServiceActif
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.CouponRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.GeocodeRepository
import com.jalrovik.icab.shared.domain.repository.RoutingRepository
import com.jalrovik.icab.shared.domain.repository.ServiceRepository
import com.jalrovik.icab.shared.domain.repository.VehiculeRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Flux de réservation :
 *   1. choisir un Service
 *   2. choisir lieu(x) de départ/arrivée, ou une zone pour une location
 *   3. optionnellement, choisir un véhicule
 *   4. horaire de départ, puis soumettre
 */
class BookingViewModel(
    private val serviceRepo: ServiceRepository,
    private val vehiculeRepo: VehiculeRepository,
    private val courseRepo: CourseRepository,
    private val geocodeRepo: GeocodeRepository,
    private val couponRepo: CouponRepository,
    private val authRepo: AuthRepository,
    private val routingRepo: RoutingRepository,
    private val session: SessionManager,
) : ViewModel() {
    /**
     * Every mutation goes through update. Results from coroutines therefore apply to the latest
     * state rather than to a snapshot taken before the call.
     */
    private val _state = MutableStateFlow(BookingUiState())
    val state: StateFlow<BookingUiState> = _state.asStateFlow()

    fun loadServices() {
        // Clearing error here keeps an earlier failure from lingering, and isLoading is reset in
        // both result branches below.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = serviceRepo.listServices()) {
                is ApiResult.Success -> _state.update { it.copy(isLoading = false, availableServices = r.data) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    /**
     * Same flow as loadServices, but the category filter goes to the repository, and the result
     * replaces availableServices as a whole.
     */
    fun loadServicesFor(categorie: String) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = serviceRepo.listServices(categorie)) {
                is ApiResult.Success -> _state.update { it.copy(isLoading = false, availableServices = r.data) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    fun selectService(service: Service) {
        // Réinitialise le véhicule s'il n'est pas compatible avec le nouveau service.
        _state.update {
            val currentVehicle = it.draft.vehicule
            // A vehicle is kept only when one is chosen and isServiceActif accepts the new
            // service; otherwise the draft's vehicle becomes null.
            val keepVehicle = currentVehicle != null && currentVehicle.isServiceActif(service)
            it.copy(
                draft = it.draft.copy(
                    service = service,
                    vehicule = if (keepVehicle) currentVehicle else null,
                )
            )
        }
        // Vehicles are reloaded for the new service's category right after the draft update, with
        // the category passed explicitly.
        loadVehicules(service.categorie)
    }

    /**
     * The default argument is read from the current draft at call time and is null when no service
     * is chosen. A failure sets error but leaves availableVehicules and isLoading untouched.
     */
    fun loadVehicules(categorie: String? = state.value.draft.service?.categorie) {
        viewModelScope.launch {
            when (val r = vehiculeRepo.listVehicules(categorie)) {
                is ApiResult.Success -> _state.update { it.copy(availableVehicules = r.data) }
                is ApiResult.Failure -> _state.update { it.copy(error = r.error) }
            }
        }
    }

    fun selectVehicule(vehicule: Vehicule) {
        // Unlike selectService, this applies no compatibility check and stores the vehicle as
        // given.
        _state.update { it.copy(draft = it.draft.copy(vehicule = vehicule)) }
    }

    fun searchPlaces(query: String) {
        // Queries under three characters clear the results without a network call; for example,
        // "Pa" gives an empty list, while "Par" triggers a search.
        if (query.length < 3) {
            _state.update { it.copy(geocodeResults = emptyList()) }
            return
        }
        viewModelScope.launch {
            val geocodeResult = geocodeRepo.search(query, 8)
            when (geocodeResult) {
                is ApiResult.Success -> _state.update { it.copy(geocodeResults = geocodeResult.data) }
                is ApiResult.Failure -> _state.update { it.copy(error = geocodeResult.error) }
            }
        }
    }

    /**
     * asDeparture chooses which end of the trip receives the looked-up place. The distance is
     * recomputed in the same update, so it never pairs the new place with an old value.
     */
    fun reverseGeocode(latitude: Double, longitude: Double, asDeparture: Boolean) {
        viewModelScope.launch {
            when (val r = geocodeRepo.reverse(latitude, longitude)) {
                is ApiResult.Success -> {
                    val lieu = r.data
                    _state.update { current ->
                        val draft = if (asDeparture) {
                            current.draft.copy(lieuDepart = lieu)
                        } else {
                            current.draft.copy(lieuArrivee = lieu)
                        }
                        current.copy(draft = draft).recomputeDistance()
                    }
                }
                is ApiResult.Failure -> _state.update { it.copy(error = r.error) }
            }
        }
    }

    fun setDepart(lieu: Lieu) {
        // recomputeDistance also drops any detailed route, because it was computed for the
        // previous endpoints.
        _state.update { it.copy(draft = it.draft.copy(lieuDepart = lieu)).recomputeDistance() }
    }

    fun setArrivee(lieu: Lieu) {
        _state.update { it.copy(draft = it.draft.copy(lieuArrivee = lieu)).recomputeDistance() }
    }

    /**
     * Ajoute un point à la zone d'utilisation.
     */
    fun addZonePoint(latitude: Double, longitude: Double) {
        // Points are kept in the order they are added, with a blank name. Unlike the trip
        // endpoints, zone changes do not touch distance or route.
        _state.update { current ->
            val points = current.draft.zonePoints + Lieu(nom = "", latitude = latitude, longitude = longitude)
            current.copy(draft = current.draft.copy(zonePoints = points))
        }
    }

    /** Déplace un point déjà placé de la zone ; un indice hors limites est ignoré. */
    fun updateZonePoint(index: Int, latitude: Double, longitude: Double) {
        _state.update { current ->
            val points = current.draft.zonePoints.toMutableList()
            // An out-of-range index still produces a new state that holds an identical list.
            if (index in points.indices) {
                points[index] = Lieu(nom = "", latitude = latitude, longitude = longitude)
            }
            current.copy(draft = current.draft.copy(zonePoints = points))
        }
    }

    /**
     * On an empty zone, dropLast leaves the list empty.
     */
    fun removeLastZonePoint() {
        _state.update { current ->
            current.copy(draft = current.draft.copy(zonePoints = current.draft.zonePoints.dropLast(1)))
        }
    }

    fun clearZone() {
        _state.update { it.copy(draft = it.draft.copy(zonePoints = emptyList())) }
    }

    /**
     * The string is stored without parsing; submitCourse uses it verbatim for both the date and
     * the departure time.
     */
    fun setDateDepart(isoDateTime: String) {
        _state.update { it.copy(draft = it.draft.copy(dateDepart = isoDateTime)) }
    }

    fun validateCoupon(code: String) {
        // With no authenticated session or no telephone number, the method returns with no state
        // change and no error shown.
        val telephone = (session.state.value as? SessionState.Authenticated)
            ?.user?.telephone ?: return
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // A success stores the code and the response together. A failure keeps any earlier
            // code and validation, and submitCourse sends the code only when that response says it
            // is valid.
            when (val r = couponRepo.validate(code, telephone)) {
                is ApiResult.Success -> _state.update { current ->
                    current.copy(draft = current.draft.copy(couponCode = code, couponValidation = r.data), isLoading = false)
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    fun computeRoute() {
        val draft = state.value.draft
        val from = draft.lieuDepart ?: return
        val to = draft.lieuArrivee ?: return
        val fromLat = from.latitude
        val fromLon = from.longitude
        val toLat = to.latitude
        val toLon = to.longitude
        // If either place or any of the four coordinates is missing, the method returns before
        // routeLoading is set, so no spinner is left on.
        if (fromLat == null || fromLon == null || toLat == null || toLon == null) return

        // routeLoading is separate from isLoading, so a route request does not switch the screen
        // to LoadingServices.
        _state.update { it.copy(routeLoading = true) }
        viewModelScope.launch {
            when (val r = routingRepo.route(fromLat, fromLon, toLat, toLon)) {
                is ApiResult.Success -> _state.update {
                    // The routed distance replaces the haversine estimate. On failure, the
                    // estimate stays and no error is surfaced.
                    it.copy(routeLoading = false, distanceKm = r.data.distanceKm, route = r.data)
                }
                is ApiResult.Failure -> _state.update { it.copy(routeLoading = false) }
            }
        }
    }

    /**
     * otpToken is passed unchanged to createCourse.
     */
    fun submitCourse(otpToken: String) {
        val d = state.value.draft
        val service = d.service
        val depart = d.lieuDepart
        val arrivee = d.lieuArrivee
        val zone = d.zonePoints
        // Without a chosen date, the departure is the moment of submission, written as an ISO-8601
        // UTC instant. The same string fills both the date and the departure time.
        val departIso = d.dateDepart ?: Clock.System.now().toString()

        // Checks run in order: the service first, then the rule for its category. The first
        // failing check sets an InvalidEntries error and stops without any network call.
        if (service == null) {
            _state.update { it.copy(error = AppError.InvalidEntries("Service obligatoire.")) }
            return
        }
        // LOCATION needs at least three zone points and ignores the trip endpoints. Every other
        // category needs both departure and arrival.
        val isLocation = service.categorie == "LOCATION"
        if (isLocation) {
            if (zone.size < 3) {
                _state.update { it.copy(error = AppError.InvalidEntries("Délimitez la zone d'utilisation avec au moins 3 points.")) }
                return
            }
        } else if (depart == null || arrivee == null) {
            _state.update { it.copy(error = AppError.InvalidEntries("Service et lieux sont obligatoires.")) }
            return
        }

        // Pour une location, le lieu de départ est le centroïde de la zone
        // (coordonnées absentes comptées comme 0.0).
        val lieuCourse = if (isLocation) {
            // Plain mean of each coordinate. For example, longitudes 1.0, 2.0 and null give (1.0 +
            // 2.0 + 0.0) / 3 = 1.0.
            val centerLat = zone.map { it.latitude ?: 0.0 }.average()
            val centerLon = zone.map { it.longitude ?: 0.0 }.average()
            LieuCourse(
                depart = Lieu(nom = "Zone d'utilisation", latitude = centerLat, longitude = centerLon),
                arrivee = Lieu(nom = "", latitude = 0.0, longitude = 0.0),
                zones = zone,
            )
        } else {
            // Both values are non-null here, because the non-location branch above already
            // returned when either was null.
            LieuCourse(depart = depart!!, arrivee = arrivee!!)
        }

        // The coupon is sent only when its validation says valid, so an entered but rejected code
        // becomes null. vehiculeId is null when no vehicle is chosen.
        val req = CreateCourseRequest(
            serviceId = service.id,
            date = departIso,
            heure = HeureCourse(depart = departIso),
            lieu = lieuCourse,
            commentaires = d.commentaires,
            couponCode = d.couponCode?.takeIf { d.couponValidation?.valid == true },
            vehiculeId = d.vehicule?.id,
        )

        // Loading starts only after the checks pass, so a validation error never toggles
        // isLoading.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = courseRepo.createCourse(otpToken, req)) {
                is ApiResult.Success -> _state.update { it.copy(isLoading = false, createdCourseCode = r.data.code) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    /**
     * Clears only the error; the draft and lists stay as they are.
     */
    fun dismissError() = _state.update { it.copy(error = null) }

    /**
     * Replaces the whole state, including the fetched services and vehicles, so callers must
     * reload services before booking again.
     */
    fun reset() { _state.value = BookingUiState() }
}

/**
 * Returns a new state for use inside update lambdas. A missing endpoint or any null coordinate
 * clears both distance and route.
 */
internal fun BookingUiState.recomputeDistance(): BookingUiState {
    val depart = draft.lieuDepart ?: return copy(distanceKm = null, route = null)
    val arrivee = draft.lieuArrivee ?: return copy(distanceKm = null, route = null)
    val dLat = depart.latitude ?: return copy(distanceKm = null, route = null)
    val dLng = depart.longitude ?: return copy(distanceKm = null, route = null)
    val aLat = arrivee.latitude ?: return copy(distanceKm = null, route = null)
    val aLng = arrivee.longitude ?: return copy(distanceKm = null, route = null)
    // The route is reset whenever a distance can be computed, so a later computeRoute call is
    // needed to get a detailed route for the new endpoints.
    return copy(
        distanceKm = haversineKm(dLat, dLng, aLat, aLng),
        // Un nouveau départ/arrivée invalide l'itinéraire détaillé précédent.
        route = null,
    )
}

/**
 * Great-circle distance on a sphere of radius 6371 km. For example, (0, 0) to (0, 1): dLng ≈
 * 0.017453, a ≈ 7.615e-5, the central angle ≈ 0.017453, and the result is ≈ 111.19 km.
 */
private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val earthRadiusKm = 6371.0
    val dLat = (lat2 - lat1).toRadians()
    val dLng = (lng2 - lng1).toRadians()
    val a = sin(dLat / 2).pow(2.0) +
        cos(lat1.toRadians()) * cos(lat2.toRadians()) * sin(dLng / 2).pow(2.0)
    return earthRadiusKm * 2 * atan2(sqrt(a), sqrt(1 - a))
}

/**
 * Converts degrees to radians; for example, 180.0 becomes PI.
 */
private fun Double.toRadians(): Double = this * PI / 180.0
