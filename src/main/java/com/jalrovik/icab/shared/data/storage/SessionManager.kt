package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.api.BearerTokenCache
import com.jalrovik.icab.shared.data.api.SessionInvalidationBus
import com.jalrovik.icab.shared.data.api.sharedJson
import com.jalrovik.icab.shared.data.model.ClientUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * Holds the in-memory session derived from encrypted storage. Use [state] from UI/ViewModels.
 *
 * Logout is triggered either explicitly via [logout] or via [SessionInvalidationBus].
 */
class SessionManager(private val storage: SecureStorage) {

    private val _state = MutableStateFlow<SessionState>(SessionState.Loading)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    init {
        // Runs inside the constructor, so state has left Loading before any caller can observe it.
        bootstrap()
        // Drop the session when the invalidation bus fires while authenticated.
        SessionInvalidationBus.setHandler {
            // Guarded so an invalidation while logged out does not wipe storage again.
            if (_state.value is SessionState.Authenticated) logout()
        }
    }

    private fun bootstrap() {
        val token = storage.getString(SecureStorageKeys.JWT_TOKEN)
        val userJson = storage.getString(SecureStorageKeys.USER_PROFILE_JSON)
        // A session needs both a token and a profile. If either is missing or blank, the cached
        // bearer token is cleared too.
        if (token.isNullOrBlank() || userJson.isNullOrBlank()) {
            BearerTokenCache.update(null)
            _state.value = SessionState.Unauthenticated
            return
        }
        // A profile that fails to decode counts as no session. The stored token stays in storage
        // until the next login or logout.
        val user = runCatching {
            sharedJson.decodeFromString(ClientUser.serializer(), userJson)
        }.getOrNull()
        if (user == null) {
            BearerTokenCache.update(null)
            _state.value = SessionState.Unauthenticated
            return
        }
        BearerTokenCache.update(token)
        _state.value = SessionState.Authenticated(token, user)
    }

    fun login(token: String, user: ClientUser) {
        val json = sharedJson.encodeToString(ClientUser.serializer(), user)
        // Storage is written before the cache and state, so observers reacting to Authenticated
        // find the entries already present.
        storage.putString(SecureStorageKeys.JWT_TOKEN, token)
        storage.putString(SecureStorageKeys.USER_PROFILE_JSON, json)
        storage.putString(SecureStorageKeys.USER_ID, user.id)
        BearerTokenCache.update(token)
        _state.value = SessionState.Authenticated(token, user)
    }

    /**
     * Refresh the persisted profile. Only acts when authenticated.
     */
    fun updateUser(user: ClientUser) {
        val current = _state.value
        // No-op unless authenticated, so a late profile refresh cannot store a profile without a
        // token.
        if (current !is SessionState.Authenticated) return
        val json = sharedJson.encodeToString(ClientUser.serializer(), user)
        storage.putString(SecureStorageKeys.USER_PROFILE_JSON, json)
        _state.value = current.copy(user = user)
    }

    /**
     * Current JWT string for `Authorization: Bearer`.
     * Returns null when unauthenticated or loading.
     */
    fun currentToken(): String? =
        (_state.value as? SessionState.Authenticated)?.token

    fun logout() {
        BearerTokenCache.update(null)
        // Only the entries login wrote go; the registration draft, install device id and staff_
        // entries in the same file stay.
        listOf(SecureStorageKeys.JWT_TOKEN, SecureStorageKeys.USER_PROFILE_JSON, SecureStorageKeys.USER_ID)
            .forEach { storage.remove(it) }
        _state.value = SessionState.Unauthenticated
    }

    fun storeOtpToken(token: String) {
        storage.putString(SecureStorageKeys.OTP_TOKEN, token)
    }

    /**
     * Single use: the token is removed on read, so a second call returns null.
     */
    fun consumeOtpToken(): String? {
        val token = storage.getString(SecureStorageKeys.OTP_TOKEN)
        storage.remove(SecureStorageKeys.OTP_TOKEN)
        return token
    }

    /**
     * Persist an in-progress registration as JSON.
     * Stored alongside a timestamp for client-side TTL.
     */
    fun saveRegistrationDraft(json: String) {
        storage.putString(SecureStorageKeys.REGISTRATION_DRAFT, json)
        storage.putString(
            SecureStorageKeys.REGISTRATION_DRAFT_AT,
            Clock.System.now().toEpochMilliseconds().toString(),
        )
    }

    fun loadRegistrationDraft(): String? {
        val json = storage.getString(SecureStorageKeys.REGISTRATION_DRAFT)
        if (json.isNullOrBlank()) return null
        val at = storage.getString(SecureStorageKeys.REGISTRATION_DRAFT_AT)?.toLongOrNull()
        // A missing or non-numeric timestamp counts as expired. Example: a draft saved 86,400,001
        // ms ago is deleted.
        if (at == null ||
            Clock.System.now().toEpochMilliseconds() - at > REGISTRATION_DRAFT_TTL_MS
        ) {
            clearRegistrationDraft()
            return null
        }
        return json
    }

    /**
     * Can delete an expired draft as a side effect.
     */
    fun hasPendingRegistration(): Boolean = loadRegistrationDraft() != null

    fun clearRegistrationDraft() {
        storage.remove(SecureStorageKeys.REGISTRATION_DRAFT)
        storage.remove(SecureStorageKeys.REGISTRATION_DRAFT_AT)
    }

    companion object {
        /** Pending registration drafts expire after 24h. */
        private const val REGISTRATION_DRAFT_TTL_MS = 24L * 60L * 60L * 1000L
    }
}
