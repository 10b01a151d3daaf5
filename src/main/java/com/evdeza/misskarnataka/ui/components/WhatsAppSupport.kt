package com.evdeza.misskarnataka.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * WhatsApp support deep-link helper (wa.me).
 *
 * Single place that builds a WhatsApp chat link. Returns null when no valid
 * number is configured, so callers can simply omit or disable the entry point.
 */
object WhatsAppSupport {

    private const val DEFAULT_MESSAGE = "Hello Miss Karnataka Team, I need help with my application."

    private fun normalise(raw: String?): String? {
        val digits = raw.orEmpty().filter(Char::isDigit)
        // Fewer than ten digits counts as no number. Separators and a leading + are stripped, so
        // "+91 98450-12345" becomes "919845012345".
        return digits.takeIf { it.length >= 10 }
    }

    /** Builds https://wa.me/<number>?text=<message>, or null if the number is missing/invalid. */
    fun link(number: String?, registrationId: String? = null, message: String = DEFAULT_MESSAGE): String? {
        val digits = normalise(number) ?: return null
        // A blank ID is treated like null, so the message never ends in an empty "(Registration
        // ID: )".
        val reg = registrationId?.takeIf { it.isNotBlank() }
        val text = if (reg != null) "$message (Registration ID: $reg)" else message
        // Uri.encode escapes spaces and parentheses in the text, so the query stays one parameter.
        return "https://wa.me/$digits?text=${Uri.encode(text)}"
    }

    /** Launches the link. Returns true when the activity was started. */
    fun open(context: Context, number: String?, registrationId: String? = null, message: String = DEFAULT_MESSAGE): Boolean {
        val url = link(number, registrationId, message) ?: return false
        // startActivity throws when no app can handle the link. Failure becomes false instead of a
        // crash.
        return runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.isSuccess
    }
}
