package com.evdeza.misskarnataka.data.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response

/**
 * Parses server error bodies into a user-facing [ApiError].
 *
 * It maps the server's `message` field but falls back to a friendly
 * status-based message when the body is empty or unparseable.
 */
object ApiErrors {

    private val gson = Gson()

    fun parse(response: Response<*>): ApiError {
        // The error body can be read only once, so a second parse of the same response finds
        // nothing and falls back to the status default.
        val raw = try {
            response.errorBody()?.string()
        } catch (_: Exception) {
            null
        }
        if (!raw.isNullOrBlank()) {
            try {
                val obj = gson.fromJson(raw, JsonObject::class.java)
                // Null, JSON null and missing keys all become Kotlin null; a non-string value
                // throws and drops to the default.
                val message = obj.get("message")?.takeUnless { it.isJsonNull }?.asString
                val code = obj.get("error")?.takeUnless { it.isJsonNull }?.asString
                val fields = mutableMapOf<String, String>()
                obj.getAsJsonObject("fields")?.entrySet()?.forEach { (k, v) ->
                    if (!v.isJsonNull) fields[k] = v.asString
                }
                // A body with only a code and no message or fields is ignored, so the status
                // default wins and the code is lost.
                if (!message.isNullOrBlank() || fields.isNotEmpty()) {
                    return ApiError(message = message ?: defaultFor(response.code()), code = code, fields = fields)
                }
            } catch (_: Exception) {
                // Unparseable / wrong-shaped body — fall through to the default.
            }
        }
        return ApiError(message = defaultFor(response.code()))
    }

    /** Whether this response indicates the session must end (forces re-auth). */
    fun isAuthExpired(response: Response<*>): Boolean {
        // A 401 with no error code still counts as expired; any other server code on a 401 keeps
        // the session.
        return response.code() == 401 &&
            parse(response).code in setOf("TOKEN_EXPIRED", "INVALID_TOKEN", "UNAUTHORIZED", null)
    }

    /**
     * Only the exact codes listed get specific text; other 4xx codes fall to the generic message.
     */
    private fun defaultFor(code: Int): String = when {
        code == 401 -> "Your session has expired. Please sign in again."
        code == 403 -> "You don't have permission to do that."
        code == 404 -> "Not found."
        code == 409 -> "This action conflicts with existing data."
        code == 422 -> "Please correct the highlighted fields."
        code == 429 -> "Too many attempts. Please try again in a few minutes."
        code == 400 -> "The request could not be processed. Please check your details."
        code in 500..599 -> "The server had a problem. Please try again shortly."
        else -> "Something went wrong. Please try again."
    }
}
