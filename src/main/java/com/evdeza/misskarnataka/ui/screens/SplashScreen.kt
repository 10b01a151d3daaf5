/*
 * Shows a fade-and-scale intro over a plum gradient, then navigates once to Home or Welcome
 * depending on whether a saved session exists. A single launched effect drives two Animatable
 * values that the layers read on every frame, starts guest-token warm-up and performs the
 * navigation at the end of its timeline.
 */
package com.evdeza.misskarnataka.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.network.GuestSession
import com.evdeza.misskarnataka.ui.components.EditorialKicker
import com.evdeza.misskarnataka.ui.components.PoweredByEvdeza
import com.evdeza.misskarnataka.ui.components.Wordmark
import com.evdeza.misskarnataka.ui.components.plumGradient
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.Gold
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Splash: plum field with a soft radial bloom, the wordmark fading and scaling in,
 * a hairline gold rule, and a credit line at the foot. Then routes to Welcome or Home.
 */
@Composable
fun SplashScreen(navController: NavHostController) {
    // Starts at 0, so the bloom, wordmark block and credit line are invisible on the first frame
    // and all fade in together.
    val alpha = remember { Animatable(0f) }
    // Grows from 0.88 to 1 and is applied only to the wordmark, not to the rule or kicker below
    // it.
    val scale = remember { Animatable(0.88f) }
    val context = LocalContext.current

    // Remembered so that the recomposition on each animation frame does not build a new manager.
    val sessionManager = remember { SessionManager(context) }

    // Keyed on Unit so the sequence runs once per entry into composition instead of restarting on
    // recomposition.
    LaunchedEffect(Unit) {
        // Check before anything navigates away.
        val hasSession = sessionManager.isLoggedIn()

        // Warm the guest token in the background while the animation plays.
        launch { GuestSession.ensureToken(context) }

        // Runs alongside the alpha fade, and its 1400 ms ends before navigation at about 1800 ms
        // (a 900 ms fade plus a 900 ms hold). Child coroutines belong to the effect's scope, so
        // any still running when the screen leaves composition are cancelled.
        launch {
            scale.animateTo(1f, tween(1400, easing = FastOutSlowInEasing))
        }
        // Suspends until the fade completes, so the hold below starts counting only at full
        // opacity.
        alpha.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        delay(900)

        val destination = if (hasSession) Screen.Home.route else Screen.Welcome.route
        // Removing Splash inclusively from the back stack means Back from the destination exits
        // instead of replaying the intro.
        navController.navigate(destination) {
            popUpTo(Screen.Splash.route) { inclusive = true }
        }
    }

    // Children draw in order, so the bloom sits under the wordmark column and the credit line
    // draws last.
    Box(Modifier.fillMaxSize().background(plumGradient)) {
        // Soft gold bloom behind the mark.
        Box(
            Modifier
                .align(Alignment.Center).size(460.dp)
                .alpha(alpha.value * 0.55f)
                .background(
                    Brush.radialGradient(listOf(Gold.copy(alpha = 0.20f), Color.Transparent)),
                    CircleShape,
                )
        )

        // The wordmark block — dead-center on the screen.
        Column(
            Modifier.fillMaxSize().alpha(alpha.value),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Scale changes only the drawing and not the layout, so the spacers and rule below
            // stay still while the mark grows.
            Wordmark(isDark = false, size = 232.dp, modifier = Modifier.scale(scale.value))
            Spacer(Modifier.height(22.dp))
            Box(Modifier.width(56.dp).height(1.dp).background(Gold))
            Spacer(Modifier.height(16.dp))
            EditorialKicker("A Grand New Chapter")
        }

        // Credit line anchored to the foot — never overlaps the logo.
        PoweredByEvdeza(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 44.dp)
                .alpha(alpha.value),
        )
    }
}
