/*
 * Draws a full-bleed photo under gradient scrims and builds the sign-in hero on top of it.
 * AuthHero places EditorialImage first and then lays a bottom-left column with an optional
 * uppercase gold kicker and the wordmark over it. The column sits where the bottom scrim is
 * darkest, so the text reads against the photo. GoldTextGradient supplies a shared gold brush for
 * display text.
 */
package com.evdeza.misskarnataka.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.GoldDeep
import com.evdeza.misskarnataka.ui.theme.GoldSoft
import com.evdeza.misskarnataka.ui.theme.PlumBlack
import com.evdeza.misskarnataka.ui.theme.PlumDeep

/**
 * A full-bleed editorial photograph with a plum gradient scrim so type reads
 * over the image. Crops to fill.
 *
 * [scrimStrength] is capped at 0.85. [scrimStrongOpacity]
 * is the darker mid stop; it is clamped to at most the capped [scrimStrength].
 */
@Composable
fun EditorialImage(
    @DrawableRes res: Int,
    modifier: Modifier = Modifier,
    scrimTop: Boolean = true,
    scrimBottom: Boolean = true,
    scrimStrength: Float = 0.85f,
    scrimStart: Float = 0.45f,
    scrimStrongAt: Float = 0.78f,
    scrimEnd: Float = 1f,
    scrimStrongOpacity: Float = 0.58f,
    alignment: Alignment = Alignment.Center,
) {
    // A scrimStrength of 1.0 becomes 0.85 here; this cap is the alpha of the last bottom stop.
    val cap = scrimStrength.coerceAtMost(0.85f)
    // With scrimStrength 0.4, dark becomes 0.4 even though the default is 0.58, so the middle stop
    // is never more opaque than the end stop.
    val dark = scrimStrongOpacity.coerceAtMost(cap)
    // Places the soft stop 52% of the way from scrimStart to scrimStrongAt: (0.78 − 0.45) × 0.52 +
    // 0.45 ≈ 0.62 with the defaults.
    val soft = ((scrimStrongAt - scrimStart) * 0.52f + scrimStart)
    // Box draws its children in order, so the scrims paint over the image, and PlumDeep shows
    // through any area the image leaves uncovered.
    Box(modifier.background(PlumDeep)) {
        Image(
            painter = painterResource(res),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alignment = alignment
        )
        // The top band is a fixed 160dp tall with 0.55 alpha and ignores all the scrim parameters.
        if (scrimTop) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .align(Alignment.TopCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(PlumBlack.copy(alpha = 0.55f), Color.Transparent)
                        )
                    )
            )
        }
        // matchParentSize makes the bottom stops fractions of the whole image height rather than
        // of a fixed band.
        if (scrimBottom) {
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            scrimStart to Color.Transparent,
                            soft to PlumBlack.copy(alpha = 0.28f),
                            scrimStrongAt to PlumBlack.copy(alpha = dark),
                            scrimEnd to PlumBlack.copy(alpha = cap)
                        )
                    )
            )
        }
    }
}

/** Soft gold gradient for a single display line. */
val GoldTextGradient: Brush
    /**
     * Each read builds a new three-colour brush.
     */
    @Composable get() = Brush.linearGradient(listOf(GoldSoft, Gold, GoldDeep))

/** Sign-in / auth hero: cover image with an optional kicker above the wordmark. */
@Composable
fun AuthHero(
    modifier: Modifier = Modifier,
    kicker: String? = null,
) {
    // Height comes only from the caller's modifier; the image fills whatever size this Box
    // receives.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // CenterEnd keeps the right side of the cover visible when Crop trims the width.
        EditorialImage(
            res = BrandImages.heroCover,
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.CenterEnd
        )
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The spacer is added only with a kicker, so there is no gap above the wordmark when
            // there is none.
            kicker?.let { k ->
                EditorialKicker(k)
                Spacer(Modifier.height(8.dp))
            }
            Wordmark(logoHeight = 148.dp, showTagline = false)
        }
    }
}

/**
 * Kotlin's uppercase() is locale-invariant, so the kicker reads the same in every device locale.
 */
@Composable
fun EditorialKicker(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(),
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        color = Gold
    )
}
