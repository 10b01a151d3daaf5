/*
 * Holds the Day/Night choice as Compose state saved in SharedPreferences, defaulting to dark. Call
 * load before first composition, or the stored choice is missed.
 */
package com.evdeza.misskarnataka.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Day / Night appearance, persisted across launches. */
object ThemeMode {
    private const val PREFS = "mk_appearance"
    private const val KEY = "dark"

    var isDark by mutableStateOf(true)
        private set

    fun load(context: Context) {
        isDark = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, true)
    }

    fun set(context: Context, dark: Boolean) {
        isDark = dark
        // apply() writes asynchronously, so state changes before the disk write finishes.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, dark).apply()
    }
}
