/*
 * Holds the app's night and day palettes and exposes each color role through a composable getter
 * that reads whichever palette LocalMKPalette currently provides. Both palettes fill the same
 * MKPalette fields, so a screen asks for a role such as Gold and gets the value of the active
 * theme. White is the one plain constant and never changes with the theme.
 */
package com.evdeza.misskarnataka.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Dark palette, and also the default LocalMKPalette gives when nothing provides a palette; isLight
 * = false records which theme this is.
 */
val MKNight = MKPalette(
    plumBlack = Color(0xFF160724),
    plumDeep = Color(0xFF23103A),
    plumSurface = Color(0xFF2C1547),
    plumRoyal = Color(0xFF3D1A66),
    plumTop = Color(0xFF4E2183),
    gold = Color(0xFFE6C878),
    goldSoft = Color(0xFFF2DEA3),
    goldDeep = Color(0xFFC9A24B),
    ivory = Color(0xFFF6F1FA),
    lavenderInk = Color(0xFFC7B6DE),
    mutedInk = Color(0xFF9A87B8),
    hairlineGold = Color(0x33E6C878),
    hairlineSoft = Color(0x1FFFFFFF),
    successGreen = Color(0xFF57C08A),
    warnAmber = Color(0xFFE0A94E),
    dangerRose = Color(0xFFD96C7A),
    isLight = false
)

/**
 * Fills the same roles as MKNight with light-theme values, flagged by isLight = true, so names
 * like plumBlack and ivory are role slots here rather than literal hues.
 */
val MKDay = MKPalette(
    plumBlack = Color(0xFFFBF7F2),
    plumDeep = Color(0xFFFFFFFF),
    plumSurface = Color(0xFFF3EDF9),
    plumRoyal = Color(0xFFEFE3F8),
    plumTop = Color(0xFFF9F1FF),
    gold = Color(0xFF9A7328),
    goldSoft = Color(0xFFB08C39),
    goldDeep = Color(0xFF6F5218),
    ivory = Color(0xFF230F33),
    lavenderInk = Color(0xFF5C4674),
    mutedInk = Color(0xFF7C6C92),
    hairlineGold = Color(0x449A7328),
    hairlineSoft = Color(0x14140724),
    successGreen = Color(0xFF23795A),
    warnAmber = Color(0xFF9A6B12),
    dangerRose = Color(0xFFB0344A),
    isLight = true
)

/**
 * A static local recomposes everything under its provider when the palette is swapped, instead of
 * tracking each read, which suits a value that changes rarely.
 */
val LocalMKPalette = staticCompositionLocalOf { MKNight }

val White = Color(0xFFFFFFFF)

// Read via the current theme at each call site → the whole app flips with LocalMKPalette.
val PlumBlack: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.plumBlack
val PlumDeep: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.plumDeep
val PlumSurface: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.plumSurface
val PlumRoyal: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.plumRoyal
val PlumTop: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.plumTop
val Gold: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.gold
val GoldSoft: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.goldSoft
val GoldDeep: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.goldDeep
val Ivory: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.ivory
val LavenderInk: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.lavenderInk
val MutedInk: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.mutedInk
/**
 * Both hairline colors have an alpha byte below FF in each palette, so they blend with the surface
 * they are drawn over.
 */
val HairlineGold: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.hairlineGold
val HairlineSoft: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.hairlineSoft
val SuccessGreen: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.successGreen
val WarnAmber: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.warnAmber
val DangerRose: Color @Composable @ReadOnlyComposable get() = LocalMKPalette.current.dangerRose
