/*
 * Builds the app's Material 3 typography from the library defaults, switching only the display and
 * headline styles to the platform serif family.
 */
package com.evdeza.misskarnataka.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily

/**
 * A default Typography, read once so that each override keeps its size, weight and spacing and
 * changes only the font.
 */
private val base = Typography()

/** The app's type: serif display and headline lines over Material's defaults. */
val Typography = Typography(
    displayLarge = base.displayLarge.copy(fontFamily = FontFamily.Serif),
    displayMedium = base.displayMedium.copy(fontFamily = FontFamily.Serif),
    displaySmall = base.displaySmall.copy(fontFamily = FontFamily.Serif),
    headlineLarge = base.headlineLarge.copy(fontFamily = FontFamily.Serif),
    headlineMedium = base.headlineMedium.copy(fontFamily = FontFamily.Serif),
    headlineSmall = base.headlineSmall.copy(fontFamily = FontFamily.Serif),
)
