/*
 * Turns server timestamps into Dates by trying fixed patterns in UTC. It then renders them as chat
 * stamps that show less detail as they age.
 */
package com.evdeza.misskarnataka.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Formats the server's timestamps (ISO-8601 in UTC, or "yyyy-MM-dd HH:mm:ss") for display. */
object Dates {

    /**
     * Tried in order, most specific first. X accepts a zone such as Z or +05:30, and the zone-less
     * patterns are read as UTC.
     */
    private val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"
    )

    fun parse(raw: String?): Date? {
        if (raw.isNullOrBlank()) return null
        for (p in patterns) {
            // A formatter is made per pattern on each call, so no SimpleDateFormat is shared
            // between threads. Strict parsing refuses out-of-range fields such as month 13.
            val f = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
            // A parse failure moves on to the next pattern, and the first success returns at once.
            runCatching { return f.parse(raw.trim()) }
        }
        return null
    }

    /** "7:24 pm" today, "12 Dec, 7:24 pm" this year, "12 Dec 2025" before; "" when unreadable. */
    fun chatStamp(raw: String?): String {
        val date = parse(raw) ?: return ""
        val then = Calendar.getInstance().apply { time = date }
        val now = Calendar.getInstance()
        val sameYear = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
        val pattern = when {
            // The same year and the same day of year count as today, in the device's time zone.
            sameYear && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) -> "h:mm a"
            sameYear -> "d MMM, h:mm a"
            else -> "d MMM yyyy"
        }
        // Lowercases the day-half marker, so 19:24 prints as 7:24 pm.
        return SimpleDateFormat(pattern, Locale.ENGLISH).format(date).replace("AM", "am").replace("PM", "pm")
    }
}
