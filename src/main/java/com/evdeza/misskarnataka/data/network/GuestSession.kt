package com.evdeza.misskarnataka.data.network

import android.content.Context
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.GuestAuthRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lazy guest-session bootstrap — the OTP-free device identity layer.
 *
 * [ensureToken] returns the stored backend token, and only if there is none does it call
 * [com.evdeza.misskarnataka.data.network.ApiService.guestAuth] to mint a token bound to
 * this device. It must be called from a coroutine (network call).
 *
 * Failures (offline, 4xx, 5xx) make the function return null instead of throwing.
 */
object GuestSession {

    // Guards concurrent first-use.
    private val mutex = Mutex()

    /**
     * Returns a valid token, minting a guest session first if needed. Null only if a
     * guest token could not be obtained.
     */
    suspend fun ensureToken(context: Context): String? = mutex.withLock {
        // The stored token is returned as is, with no check that it is still accepted by the
        // server.
        val session = SessionManager(context)
        session.getToken()?.takeIf { it.isNotBlank() }?.let { return@withLock it }

        try {
            // Runs while holding the mutex, so concurrent callers wait and then reuse the token
            // saved here instead of minting again.
            val response = RetrofitClient.apiService.guestAuth(
                GuestAuthRequest(deviceId = session.deviceId(context))
            )
            val token = response.body()?.data?.token
            // A token is saved only when the status is 2xx and the token is non-blank.
            if (response.isSuccessful && !token.isNullOrBlank()) {
                session.saveToken(token)
                token
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Drops a stored token and mints a fresh guest session.
     */
    suspend fun renew(context: Context): String? {
        // Clearing happens outside the mutex, so a concurrent ensureToken may still see and return
        // the old token.
        SessionManager(context).clearToken()
        return ensureToken(context)
    }
}
