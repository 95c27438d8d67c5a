/*
 * Stores string entries in one EncryptedSharedPreferences file. Writes and removals use apply(),
 * which updates memory at once and writes to disk asynchronously.
 */
package com.jalrovik.icab.shared.data.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureStorage(context: Context) {

    companion object {
        private const val PREFS_FILENAME = "icab_secure_prefs"
    }

    /**
     * Key names are encrypted deterministically with AES256-SIV so lookups still match, and values
     * with AES256-GCM, under an AES256-GCM master key.
     */
    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            PREFS_FILENAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    /**
     * This clears every entry in the file, staff and client alike.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
