/*
 * Checks ApiErrors against Retrofit error responses built from a status and a JSON body. parse
 * must give the body's message, error code and non-null field messages, or else the status's
 * default text. isAuthExpired must hold only for a 401 whose code is a token code or absent.
 */
package com.evdeza.misskarnataka

import com.evdeza.misskarnataka.data.network.ApiErrors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response

/** ApiErrors: the server's error body becomes the user's message; 401s decide session expiry. */
class ApiErrorsTest {

    /**
     * A failed Response with the given status and a JSON-typed body, the shape Retrofit hands to
     * the error parser.
     */
    private fun error(code: Int, body: String) =
        Response.error<Any>(code, body.toResponseBody("application/json".toMediaType()))

    @Test
    fun parseTakesMessageCodeAndFieldsElseTheStatusDefault() {
        // height_cm is null in the body, so the expected fields map holds only pincode.
        val e = ApiErrors.parse(error(422, """{"error":"VALIDATION_ERROR","message":"Please correct the highlighted fields.",
            "fields":{"pincode":"PIN code must be exactly 6 digits","height_cm":null}}"""))
        assertEquals("Please correct the highlighted fields.", e.message)
        assertEquals("VALIDATION_ERROR", e.code)
        assertEquals(mapOf("pincode" to "PIN code must be exactly 6 digits"), e.fields)
        // Fields without a message still count; the message falls back to the status's text.
        assertEquals("Please correct the highlighted fields.",
            ApiErrors.parse(error(422, """{"fields":{"email":"Enter a valid email address"}}""")).message)
        // Empty, malformed or wrong-shaped bodies give the status default and no code.
        listOf(
            error(500, "") to "The server had a problem. Please try again shortly.",
            error(502, "<html>Bad gateway</html>") to "The server had a problem. Please try again shortly.",
            error(429, """{"message":{"text":"slow down"}}""") to "Too many attempts. Please try again in a few minutes.",
            error(404, "[]") to "Not found.",
            error(418, "{}") to "Something went wrong. Please try again.",
        ).forEach { (r, text) ->
            val d = ApiErrors.parse(r)
            // The default text depends on the status: 500 and 502 share one, while 429, 404 and
            // other codes such as 418 each get their own.
            assertEquals(text, d.message)
            // A message that is an object, an array body or an empty object yields no code.
            assertNull(d.code)
            assertTrue(d.fields.isEmpty())
        }
    }

    @Test
    fun onlyA401WithATokenCodeOrNoCodeExpiresTheSession() {
        assertTrue(ApiErrors.isAuthExpired(error(401, """{"error":"TOKEN_EXPIRED","message":"Your session has expired."}""")))
        assertTrue(ApiErrors.isAuthExpired(error(401, """{"error":"INVALID_TOKEN","message":"Please sign in to continue."}""")))
        assertTrue(ApiErrors.isAuthExpired(error(401, "")))
        // A wrong one-time code is a 401 too, but the session stays.
        assertFalse(ApiErrors.isAuthExpired(error(401, """{"error":"INVALID_OTP","message":"That code is not correct."}""")))
        // The token code alone is not enough: a 403 never expires the session.
        assertFalse(ApiErrors.isAuthExpired(error(403, """{"error":"TOKEN_EXPIRED","message":"Expired."}""")))
    }
}
