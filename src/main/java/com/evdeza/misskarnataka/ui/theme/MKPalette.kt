package com.evdeza.misskarnataka.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's full colour system, with a Night and a Day variant.
 * Both share the same role names, so screens read tokens and swap their look
 * wholesale by reading the active palette.
 */
data class MKPalette(
    // surfaces
    val plumBlack: Color, val plumDeep: Color, val plumSurface: Color,
    val plumRoyal: Color, val plumTop: Color,
    // gold
    val gold: Color, val goldSoft: Color, val goldDeep: Color,
    // text
    val ivory: Color, val lavenderInk: Color, val mutedInk: Color,
    // lines
    val hairlineGold: Color, val hairlineSoft: Color,
    // status
    val successGreen: Color, val warnAmber: Color, val dangerRose: Color,
    // meta
    val isLight: Boolean,
)
