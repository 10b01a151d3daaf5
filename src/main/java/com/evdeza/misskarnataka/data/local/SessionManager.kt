/*
 * Keeps the login token and a per-install device id in encrypted SharedPreferences protected by an
 * AES256-GCM master key. Login state depends only on whether a token is stored. clearSession wipes
 * every key, including the cached device id, so the next deviceId call derives it again, while
 * clearToken removes only the token.
 */
package com.evdeza.misskarnataka.data.local

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

class SessionManager(context: Context) {

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted deterministically with AES256-SIV, so the same name always maps to
     * the same stored entry, while values use AES256-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun saveToken(token: String) {
        prefs.edit().putString("jwt_token", token).apply()
    }

    fun getToken(): String? {
        return prefs.getString("jwt_token", null)
    }

    fun clearSession() {
        prefs.edit().clear().apply()
    }

    fun clearToken() {
        prefs.edit().remove("jwt_token").apply()
    }

    /**
     * There is no expiry or format check, so any stored string, even an empty one, counts as
     * logged in.
     */
    fun isLoggedIn(): Boolean {
        return getToken() != null
    }

    /**
     * Stable per-install device id.
     *
     * - Derived from ANDROID_ID where available (skipping short values and the known
     *   shared emulator id). Falls back to a random UUID.
     * - Cached in encrypted prefs so later calls return the same id.
     */
    fun deviceId(context: Context): String {
        prefs.getString("device_id", null)?.let { return it }
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        // For example, an ANDROID_ID of "abc" is only 3 characters long, so it falls through to
        // the random branch and yields "mk-" followed by a 36-character UUID.
        val id = if (androidId != null && androidId.length >= 8 &&
            androidId != "9774d56d682e549c"
        ) {
            "mk-$androidId"
        } else {
            "mk-${UUID.randomUUID()}"
        }
        prefs.edit().putString("device_id", id).apply()
        return id
    }
}
