/*
 * Shows the app's opening welcome screen: a full-screen campaign image with a scrim, and a
 * bottom-aligned column with the wordmark, headline, tagline, a call-to-action button and a
 * footer. On first composition the image fades in while settling from a 4% zoom over 600 ms. The
 * text column fades in and rises 16 dp, starting 80 ms later. The button first awaits
 * GuestSession.ensureToken and then replaces the whole back stack with the Home route.
 */
package com.evdeza.misskarnataka.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.evdeza.misskarnataka.data.network.GuestSession
import com.evdeza.misskarnataka.ui.components.BrandImages
import com.evdeza.misskarnataka.ui.components.EditorialImage
import com.evdeza.misskarnataka.ui.components.PoweredByEvdeza
import com.evdeza.misskarnataka.ui.components.PrimaryButton
import com.evdeza.misskarnataka.ui.components.Wordmark
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk

import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Full-bleed welcoming frame — campaign image backdrop with a wordmark and
 * one CTA.
 */
@Composable
fun WelcomeScreen(navController: NavHostController) {
    val context = LocalContext.current
    // This scope belongs to the composition, so the button's work is cancelled if the screen
    // leaves composition before it finishes.
    val scope = rememberCoroutineScope()

    val density = LocalDensity.current
    // translationY takes pixels, so the rise is converted from dp. For example, at density 2.75,
    // 16 dp becomes 44 px.
    val riseDistance = with(density) { 16.dp.toPx() }
    // These animatables are remembered, so a recomposition does not reset them in the middle of an
    // animation.
    val heroAlpha = remember { Animatable(0f) }
    val heroScale = remember { Animatable(1.04f) }
    val contentAlpha = remember { Animatable(0f) }
    // This one is keyed on riseDistance, so a density change recreates it at the new starting
    // offset.
    val contentOffset = remember(riseDistance) { Animatable(riseDistance) }
    // The Unit key means the entrance sequence runs once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        coroutineScope {
            // The hero's fade and zoom run in parallel, and both take 600 ms.
            launch { heroAlpha.animateTo(1f, tween(600, easing = FastOutSlowInEasing)) }
            launch { heroScale.animateTo(1f, tween(600, easing = FastOutSlowInEasing)) }
            launch {
                // The content starts 80 ms in, so its 240 ms animations end at 320 ms, well before
                // the hero finishes at 600 ms.
                delay(80L)
                coroutineScope {
                    launch { contentAlpha.animateTo(1f, tween(240, easing = FastOutSlowInEasing)) }
                    // The fade and the rise of the content run together, so the text appears to
                    // lift into place.
                    launch { contentOffset.animateTo(0f, tween(240, easing = FastOutSlowInEasing)) }
                }
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Screens shorter than 700 dp use the smaller wordmark. For example, a height of 640 dp
        // gives a width of 120 dp.
        val compact = maxHeight < 700.dp
        // Hero campaign backdrop, fading in and settling from a slight zoom.
        EditorialImage(
            res = BrandImages.campaignModel,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The animated values are read inside the graphicsLayer block, so each frame
                    // only updates the layer and does not recompose the image.
                    alpha = heroAlpha.value
                    scaleX = heroScale.value
                    scaleY = heroScale.value
                },
            false,
            scrimStart = 0.35f,
            scrimStrongAt = 0.6f,
            scrimStrongOpacity = 0.5f,
            scrimStrength = 0.85f,
            // Anchored top-center so the upper part of the image stays on screen.
            alignment = Alignment.TopCenter,
        )
        // Arrangement.Bottom stacks the content at the foot of the screen, over the stronger part
        // of the scrim.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .graphicsLayer {
                    alpha = contentAlpha.value
                    // A positive translationY shifts the column down, so it starts 16 dp low and
                    // rises to 0.
                    translationY = contentOffset.value
                },
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            Wordmark(width = if (compact) 120.dp else 140.dp, showTagline = false)
            Spacer(Modifier.height(16.dp))
            Text(
                "A grand new chapter",
                style = MaterialTheme.typography.displaySmall,
                color = Ivory,
                maxLines = 2,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Karnataka's official pageant \u2014 celebrating confidence, talent and culture.",
                style = MaterialTheme.typography.bodyLarge,
                color = LavenderInk,
                maxLines = 2,
            )
            Spacer(Modifier.height(24.dp))
            PrimaryButton(
                text = "Begin your journey",
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Navigation runs only after ensureToken returns, and if that call throws, the
                // navigation is skipped.
                scope.launch {
                    GuestSession.ensureToken(context)
                    navController.navigate(Screen.Home.route) {
                        // Popping up to 0 inclusively clears the back stack, so pressing Back on
                        // Home does not return to this screen.
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            PoweredByEvdeza(Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
        }
    }
}
