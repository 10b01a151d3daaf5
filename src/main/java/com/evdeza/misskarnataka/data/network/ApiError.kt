package com.evdeza.misskarnataka.data.network

/**
 * Typed, user-facing error for API calls. Parsed from the server's error
 * body `{ error:"CODE", message:"User-facing message", fields?:{ ... } }`.
 *
 * The developer [code] (e.g. TOKEN_EXPIRED) is distinguished from the [message]
 * shown to the user.
 */
data class ApiError(
    val message: String,
    val code: String? = null,
    val fields: Map<String, String> = emptyMap(),
)
