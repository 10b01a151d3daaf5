package com.evdeza.misskarnataka.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Local persistence for the Apply flow.
 *
 * Holds the checkbox acceptances and the last chosen audition city in plain
 * SharedPreferences.
 */
object ApplyPrefs {
    private const val FILE = "apply_prefs"

    private const val KEY_ELIGIBILITY = "eligibility_accepted"
    private const val KEY_TERMS = "terms_accepted"
    private const val KEY_TERMS_VERSION = "terms_version"
    private const val KEY_AUDITION_CITY = "audition_city"

    /**
     * Uses the application context so the returned prefs never hold on to an Activity passed in by
     * a caller.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun eligibilityAccepted(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ELIGIBILITY, false)

    fun termsAccepted(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TERMS, false)

    fun termsVersion(context: Context): String? =
        prefs(context).getString(KEY_TERMS_VERSION, null)

    /** Persist the latest acceptance. A null or blank version leaves the stored version untouched. */
    fun setAccepted(context: Context, eligibility: Boolean, terms: Boolean, version: String?) {
        // All values go into one editor and one apply(), so the flags and version are written
        // together, asynchronously.
        prefs(context).edit().apply {
            putBoolean(KEY_ELIGIBILITY, eligibility)
            putBoolean(KEY_TERMS, terms)
            if (!version.isNullOrBlank()) putString(KEY_TERMS_VERSION, version)
            apply()
        }
    }

    fun auditionCity(context: Context): String? =
        prefs(context).getString(KEY_AUDITION_CITY, null)?.takeIf { it.isNotBlank() }

    fun setAuditionCity(context: Context, city: String) {
        prefs(context).edit().putString(KEY_AUDITION_CITY, city).apply()
    }
}
