/*
 * Picks the Night or Day palette from the dark flag, which defaults to ThemeMode's stored choice,
 * and maps its roles onto a Material 3 colour scheme. It then tints the system bars and provides
 * the palette through LocalMKPalette, so screens can read the custom tokens alongside
 * MaterialTheme.
 */
package com.evdeza.misskarnataka.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun MissKarnatakaTheme(
    darkTheme: Boolean = ThemeMode.isDark,
    content: @Composable () -> Unit,
) {
    // ThemeMode.isDark is snapshot state, so calling ThemeMode.set recomposes this and swaps the
    // palette.
    val p = if (darkTheme) MKNight else MKDay
    // Both schemes map identical roles and differ only in onPrimary and onSecondary, which are
    // plumBlack for dark and White for light.
    val scheme = if (darkTheme) darkColorScheme(
        primary = p.gold, onPrimary = p.plumBlack,
        secondary = p.goldSoft, onSecondary = p.plumBlack,
        tertiary = p.plumRoyal, onTertiary = p.ivory,
        background = p.plumBlack, onBackground = p.ivory,
        surface = p.plumDeep, onSurface = p.ivory,
        surfaceVariant = p.plumSurface, onSurfaceVariant = p.lavenderInk,
        error = p.dangerRose, onError = White,
        outline = p.mutedInk,
    ) else lightColorScheme(
        primary = p.gold, onPrimary = White,
        secondary = p.goldSoft, onSecondary = White,
        tertiary = p.plumRoyal, onTertiary = p.ivory,
        background = p.plumBlack, onBackground = p.ivory,
        surface = p.plumDeep, onSurface = p.ivory,
        surfaceVariant = p.plumSurface, onSurfaceVariant = p.lavenderInk,
        error = p.dangerRose, onError = White,
        outline = p.mutedInk,
    )

    // Colour the system bars to match the active theme so chrome stays cohesive,
    // and flip the status/nav icon contrast for day vs night.
    val view = LocalView.current
    // Skipped in edit mode, where the view's context cannot be relied on to be an Activity.
    if (!view.isInEditMode) {
        val bar = p.plumBlack.toArgb()
        // SideEffect applies the window changes only after a composition succeeds.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = bar
            window.navigationBarColor = bar
            val ctl = WindowCompat.getInsetsController(window, view)
            // isLight requests dark icons so they stay visible on a light bar.
            ctl.isAppearanceLightStatusBars = p.isLight
            ctl.isAppearanceLightNavigationBars = p.isLight
        }
    }

    // The palette is provided outside MaterialTheme so content can read both.
    CompositionLocalProvider(LocalMKPalette provides p) {
        MaterialTheme(
            colorScheme = scheme,
            typography = Typography,
            content = content,
        )
    }
}
