package com.jalrovik.icab.shared.data.storage

/**
 * Entry names in the shared encrypted prefs file.
 */
object SecureStorageKeys {
    const val JWT_TOKEN = "jwt_token"
    const val USER_ID = "user_id"
    const val OTP_TOKEN = "otp_token"
    /** JSON-encoded [com.jalrovik.icab.shared.data.model.ClientUser] persisted on login. */
    const val USER_PROFILE_JSON = "user_profile_json"
    /** JSON-encoded pending registration draft. */
    const val REGISTRATION_DRAFT = "registration_draft"
    /**
     * Save time of REGISTRATION_DRAFT in epoch milliseconds, stored as a decimal string.
     */
    const val REGISTRATION_DRAFT_AT = "registration_draft_at"
    /** Per-install device id. */
    const val INSTALL_DEVICE_ID = "install_device_id"
}
