/*
 * Drives a step-by-step account sign-up: the caller fills an in-memory registration draft,
 * verifies a phone number by SMS code, then submits everything to create the account. All screen
 * state lives in one MutableStateFlow of OnboardingUiState, whose draft collects the entries while
 * isLoading, error, successMessage and several one-shot flags report progress. Setters change the
 * draft at once, while submitTelephone, submitOtp and submitRegister launch coroutines on
 * viewModelScope that call AuthRepository and ClientRepository and write their outcome back into
 * the state. The expected order is phone, then code, then final submission, since registration
 * needs the otpToken that only a successful verification puts in the draft. The draft is saved to
 * SessionManager as JSON after verification, restored on creation, and cleared after registration
 * or discard.
 */
package com.jalrovik.icab.shared.presentation.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.OTP_CODE_LENGTH
import com.jalrovik.icab.shared.core.PhoneUtils
import com.jalrovik.icab.shared.data.api.BearerTokenCache
import com.jalrovik.icab.shared.data.api.sharedJson
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * ViewModel de l'inscription.
 *
 * ──────────────────────────────────────────────────────────────────────────────
 *  GESTION DES ERREURS
 *  · AppError.InvalidEntries("…") → saisie invalide ou champ manquant
 *  · AppError.CompteExistant(msg) → un compte existe déjà pour ce numéro
 * ──────────────────────────────────────────────────────────────────────────────
 *
 * ──────────────────────────────────────────────────────────────────────────────
 *  PERSISTANCE DU BROUILLON
 *  - Le draft est sérialisé en JSON et sauvegardé dans SessionManager
 *    une fois le numéro vérifié.
 * ──────────────────────────────────────────────────────────────────────────────
 */
class OnboardingViewModel(
    private val auth: AuthRepository,
    private val client: ClientRepository,
    private val session: SessionManager,
) : ViewModel() {

    /**
     * Every change goes through update with copy, so each step only replaces the fields it owns
     * and leaves the rest of the draft intact.
     */
    private val _state = MutableStateFlow(OnboardingUiState())
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    init {
        // Restaure le brouillon persisté
        val stored = session.loadRegistrationDraft()
        if (stored != null) {
            // A stored draft that no longer decodes is ignored, and the state keeps its default
            // empty draft; the stored string itself is left in place.
            runCatching { sharedJson.decodeFromString<RegistrationDraft>(stored) }
                .getOrNull()?.let { draft -> _state.update { it.copy(draft = draft) } }
        }
    }

    /**
     * Called only after a successful verification, so draft fields set by the setters reach
     * storage only at those two points.
     */
    private fun persistDraft() {
        session.saveRegistrationDraft(sharedJson.encodeToString(_state.value.draft))
    }

    // ── Étape 0 — Type de compte ──────────────────────────────────────────────
    fun setTypeCompte(type: String) {
        // typeCompte stays null until this is called, and submitRegister then falls back to
        // TYPE_PARTICULIER.
        _state.update { it.copy(draft = it.draft.copy(typeCompte = type)) }
    }

    // ── Étape 1 — Informations personnelles ───────────────────────────────────
    fun setNoms(noms: String) = _state.update { it.copy(draft = it.draft.copy(noms = noms.trim())) }
    fun setGenre(genre: String) = _state.update { it.copy(draft = it.draft.copy(genre = genre)) }

    // ── Étape 2 — Envoi numéro de téléphone ──────────────────────────────────
    fun submitTelephone(raw: String) {
        // When toCompact returns null, only the error is set: no request is made and the draft
        // keeps its previous number.
        val compact = PhoneUtils.toCompact(raw) ?: run {
            _state.update { it.copy(error = AppError.InvalidEntries("Numéro de téléphone invalide. Format : +227 XX XX XX XX")) }
            return
        }
        // The compact number is stored before the request so submitOtp can read it later, and
        // otpSent and otpSkipped are reset so flags from an earlier number do not carry over.
        _state.update {
            it.copy(
                draft = it.draft.copy(telephone = compact),
                isLoading = true,
                error = null,
                otpSent = false,
                otpSkipped = false,
            )
        }
        // The sendOtp outcome decides the path: skipped or not required leads straight to
        // verifyOtp with an empty code, otherwise the user must type the SMS code.
        viewModelScope.launch {
            when (val result = auth.sendOtp(compact)) {
                is ApiResult.Success -> {
                    // When the server skips the OTP or does not require it, verification runs at
                    // once with an empty code. This path marks the code skipped in a single step.
                    if (result.data.skipped || !result.data.otpRequired) {
                        // OTP ignoré ou non requis → vérification directe sans code
                        when (val verified = auth.verifyOtp(compact, "")) {
                            // As after a typed code, an existing account is pointed to sign-in.
                            is ApiResult.Success -> if (verified.data.accountExists) {
                                _state.update {
                                    it.copy(isLoading = false, error = AppError.CompteExistant("Un compte existe déjà avec ce numéro. Connectez-vous ou réinitialisez votre mot de passe."))
                                }
                            } else {
                                _state.update {
                                    it.copy(
                                        draft = it.draft.copy(otpToken = verified.data.token),
                                        isLoading = false,
                                        otpSent = true,
                                        otpVerified = true,
                                        otpSkipped = true,
                                    )
                                }
                                persistDraft()
                            }
                            is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = verified.error) }
                        }
                    } else {
                        // Only otpSent is raised here; otpVerified stays as it was until submitOtp
                        // succeeds.
                        _state.update { it.copy(isLoading = false, otpSent = true, successMessage = "Code SMS envoyé avec succès !") }
                    }
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = result.error) }
            }
        }
    }

    // ── Étape 3 — Validation OTP ──────────────────────────────────────────────
    fun submitOtp(code: String) {
        // A second submission while a request is running is dropped, so verifyOtp is not called
        // twice for the same screen.
        if (_state.value.isLoading) return
        val telephone = _state.value.draft.telephone
        // telephone is null only if no valid number was ever submitted; a code of any length other
        // than OTP_CODE_LENGTH is rejected before any network call.
        if (telephone == null || code.length != OTP_CODE_LENGTH) {
            _state.update { it.copy(error = AppError.InvalidEntries("Code OTP à 6 chiffres requis.")) }
            return
        }
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.verifyOtp(telephone, code)) {
                is ApiResult.Success -> {
                    // The token must be in the draft before persistDraft runs, which is why the
                    // update comes first and the save second.
                    if (!result.data.accountExists) {
                        _state.update { it.copy(draft = it.draft.copy(otpToken = result.data.token), isLoading = false, otpVerified = true, successMessage = "Numéro vérifié avec succès !") }
                        persistDraft()
                    } else {
                        _state.update {
                            // An existing account ends the flow here: otpVerified is forced to
                            // false so the UI does not advance to the next step.
                            it.copy(isLoading = false, error = AppError.CompteExistant("Un compte existe déjà avec ce numéro. Connectez-vous ou réinitialisez votre mot de passe."), otpVerified = false)
                        }
                    }
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = result.error) }
            }
        }
    }

    // ── Étape 4 — Pièce d'identité ────────────────────────────────────────────
    fun setPiece(type: String, numero: String, recto: FileBytes, verso: FileBytes? = null) {
        // All four identity fields are replaced together, so calling this without a verso clears
        // any verso set before.
        _state.update {
            it.copy(
                draft = it.draft.copy(
                    pieceType = type,
                    pieceNumero = numero.trim(),
                    pieceRecto = recto,
                    pieceVerso = verso,
                )
            )
        }
    }

    // ── Étape 5 — Email & mot de passe ────────────────────────────────────────
    fun setEmail(email: String) = _state.update { it.copy(draft = it.draft.copy(email = email.trim().lowercase())) }
    /**
     * The password is stored exactly as typed, without the trimming applied to names, number and
     * email.
     */
    fun setPassword(password: String) = _state.update { it.copy(draft = it.draft.copy(password = password)) }

    // ── Soumission finale ─────────────────────────────────────────────────────
    fun submitRegister() {
        val draft = _state.value.draft
        // Checks run in this order and only the first gap is reported; for example, a draft with
        // telephone and otpToken but a blank noms yields "Champ obligatoire manquant : Nom" even
        // if the identity fields are also empty.
        val missing = when {
            draft.telephone     == null -> "Téléphone"
            draft.otpToken      == null -> "OTP vérifié"
            draft.noms.isNullOrBlank()  -> "Nom"
            draft.pieceType     == null -> "Type de pièce"
            draft.pieceNumero   == null -> "Numéro de pièce"
            draft.pieceRecto    == null -> "Photo recto de la pièce"
            draft.password.isNullOrBlank() -> "Mot de passe"
            else -> null
        }
        if (missing != null) {
            _state.update { it.copy(error = AppError.InvalidEntries("Champ obligatoire manquant : $missing")) }
            return
        }
        // The non-null assertions rely on the checks just above; email, genre and pieceVerso may
        // stay null, and confirmPassword simply repeats the password.
        val payload = RegisterPayload(
            noms          = draft.noms!!,
            telephone     = draft.telephone!!,
            email         = draft.email,
            genre         = draft.genre,
            type          = draft.typeCompte ?: OnboardingValues.TYPE_PARTICULIER,
            password      = draft.password!!,
            confirmPassword = draft.password,    // confirmation automatique
            pieceType     = draft.pieceType!!,
            pieceNumero   = draft.pieceNumero!!,
            pieceRecto    = draft.pieceRecto!!,
            pieceVerso    = draft.pieceVerso,
            otpToken      = draft.otpToken!!,
        )
        // isLoading is raised before the coroutine starts, so the UI shows progress from the
        // moment the call begins.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.register(payload)) {
                is ApiResult.Success -> {
                    val token = result.data.token
                    // The new token goes into BearerTokenCache before the profile request, and the
                    // session is logged in only once that profile arrives; if the profile fails,
                    // the draft is kept and registered stays false.
                    BearerTokenCache.update(token)
                    when (val profile = client.getProfile()) {
                        is ApiResult.Success -> {
                            // The saved draft is cleared only after login, so a failure anywhere
                            // earlier leaves the entries recoverable on the next launch.
                            session.login(token, profile.data)
                            session.clearRegistrationDraft()
                            _state.update { it.copy(isLoading = false, registered = true, successMessage = "Compte créé avec succès ! Bienvenue sur eCab.") }
                        }
                        is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = profile.error) }
                    }
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = result.error) }
            }
        }
    }

    // ── Utilitaires ───────────────────────────────────────────────────────────
    fun dismissError()        = _state.update { it.copy(error = null) }
    fun dismissSuccess()      = _state.update { it.copy(successMessage = null) }
    /**
     * These flags are one-shot signals: the UI resets them after reacting so the same event is not
     * handled again when the state is collected anew.
     */
    fun consumeOtpSent()      = _state.update { it.copy(otpSent = false) }
    fun consumeOtpVerified()  = _state.update { it.copy(otpVerified = false) }

    /**
     * Both the saved draft and the in-memory state are reset, so the next sign-up starts from an
     * empty OnboardingUiState.
     */
    fun discardRegistration() {
        session.clearRegistrationDraft()
        _state.value = OnboardingUiState()
    }
}
