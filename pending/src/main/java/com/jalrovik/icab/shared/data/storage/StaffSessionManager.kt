/*
 * Keeps the staff sign-in session in memory as a StateFlow. At construction it restores the
 * session from SecureStorage, and afterwards login, profile updates and logout write through to
 * that storage. The constructor runs bootstrap first, so state has left Loading before anyone can
 * observe it. It then registers an invalidation handler that logs out only while the state is
 * Authenticated. Every state change also updates BearerTokenCache, so the cache holds the token
 * when Authenticated and null otherwise.
 */
package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.api.BearerTokenCache
import com.jalrovik.icab.shared.data.api.SessionInvalidationBus
import com.jalrovik.icab.shared.data.api.sharedJson
import com.jalrovik.icab.shared.data.model.StaffUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-memory staff session derived from [SecureStorage]. */
class StaffSessionManager(private val storage: SecureStorage) {

    private val _state = MutableStateFlow<StaffSessionState>(StaffSessionState.Loading)
    val state: StateFlow<StaffSessionState> = _state.asStateFlow()

    init {
        bootstrap()
        SessionInvalidationBus.setHandler {
            if (_state.value is StaffSessionState.Authenticated) logout()
        }
    }

    private fun bootstrap() {
        val token = storage.getString(KEY_JWT)
        val userJson = storage.getString(KEY_USER_JSON)
        // If either the token or the profile is missing or blank, the result is Unauthenticated,
        // so no session is built from only one of the pair.
        if (token.isNullOrBlank() || userJson.isNullOrBlank()) {
            BearerTokenCache.update(null)
            _state.value = StaffSessionState.Unauthenticated
            return
        }
        // A profile that fails to decode is treated like a missing one: runCatching swallows the
        // error, and the stored token is not put in the cache.
        val user = runCatching {
            sharedJson.decodeFromString(StaffUser.serializer(), userJson)
        }.getOrNull()
        if (user == null) {
            BearerTokenCache.update(null)
            _state.value = StaffSessionState.Unauthenticated
            return
        }
        BearerTokenCache.update(token)
        _state.value = StaffSessionState.Authenticated(token, user)
    }

    /**
     * The user id is written under its own key, but bootstrap reads back only the token and the
     * profile JSON.
     */
    fun login(token: String, user: StaffUser) {
        val json = sharedJson.encodeToString(StaffUser.serializer(), user)
        storage.putString(KEY_JWT, token)
        storage.putString(KEY_USER_JSON, json)
        storage.putString(KEY_USER_ID, user.id)
        BearerTokenCache.update(token)
        _state.value = StaffSessionState.Authenticated(token, user)
    }

    fun updateUser(user: StaffUser) {
        val current = _state.value
        // Calling this while Loading or Unauthenticated does nothing, so an updated profile can
        // never create a session without a token.
        if (current !is StaffSessionState.Authenticated) return
        val json = sharedJson.encodeToString(StaffUser.serializer(), user)
        storage.putString(KEY_USER_JSON, json)
        _state.value = current.copy(user = user)
    }

    fun currentToken(): String? =
        (_state.value as? StaffSessionState.Authenticated)?.token

    fun currentUser(): StaffUser? =
        (_state.value as? StaffSessionState.Authenticated)?.user

    /**
     * This removes only the three staff_ keys; other entries in the same preferences file stay.
     */
    fun logout() {
        BearerTokenCache.update(null)
        storage.remove(KEY_JWT)
        storage.remove(KEY_USER_JSON)
        storage.remove(KEY_USER_ID)
        _state.value = StaffSessionState.Unauthenticated
    }

    companion object {
        private const val KEY_JWT = "staff_jwt_token"
        private const val KEY_USER_JSON = "staff_user_json"
        private const val KEY_USER_ID = "staff_user_id"
    }
}
