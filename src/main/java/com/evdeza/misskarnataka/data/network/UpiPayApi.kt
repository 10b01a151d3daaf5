package com.evdeza.misskarnataka.data.network

import com.google.gson.Gson
import retrofit2.Response

/** Maps a Retrofit error [Response]'s JSON body to its `error` message, if any. */
internal fun Response<*>.serverError(): String? = runCatching {
    // The body stream can be read only once, so this consumes it; any read or parse failure yields
    // null instead of throwing.
    errorBody()?.string()
        ?.let { Gson().fromJson(it, PayApplicationEnvelope::class.java)?.error }
}.getOrNull()?.takeIf { it.isNotBlank() }
