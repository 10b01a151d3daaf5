/*
 * Shows the confirmation after an application is submitted: over a confetti background, a crown
 * badge springs from half size to full, followed by a heading, a thank-you note and two buttons.
 * Both buttons navigate through the passed NavHostController and prune the back stack to Home, so
 * Back never returns to this screen or the steps before it.
 */
package com.evdeza.misskarnataka.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.evdeza.misskarnataka.ui.components.CrownBadge
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PrimaryButton
import com.evdeza.misskarnataka.ui.components.SecondaryButton
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk

@Composable
fun SuccessScreen(navController: NavHostController) {
    // remember keeps one Animatable across recompositions; without it each recomposition would
    // build a new one starting again at 0.5.
    val scale = remember { Animatable(0.5f) }
    // Keyed on Unit, the effect runs once when the screen enters composition. A damping ratio of
    // 0.5 is below 1, so the scale overshoots past 1 and settles back.
    LaunchedEffect(Unit) { scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f)) }

    PlumBackground(showConfetti = true) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Reading scale.value here makes the badge recompose on every animation frame.
            Box(modifier = Modifier.scale(scale.value)) {
                CrownBadge(size = 120.dp)
            }
            Spacer(Modifier.height(28.dp))
            Text(
                "Application submitted",
                style = MaterialTheme.typography.displayLarge,
                color = Ivory,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Thank you for registering for Miss Karnataka. Our team will review your application " +
                    "and notify you about the next steps.",
                style = MaterialTheme.typography.bodyMedium,
                color = LavenderInk,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(40.dp))
            PrimaryButton("View my status", modifier = Modifier.fillMaxWidth()) {
                navController.navigate(Screen.Status.route) {
                    // Without inclusive, everything above Home is popped but Home stays, so Back
                    // from Status lands on Home.
                    popUpTo(Screen.Home.route)
                }
            }
            Spacer(Modifier.height(14.dp))
            SecondaryButton("Back to home", modifier = Modifier.fillMaxWidth()) {
                navController.navigate(Screen.Home.route) {
                    // inclusive also removes the existing Home entry, so the stack ends with a
                    // single new Home rather than two.
                    popUpTo(Screen.Home.route) { inclusive = true }
                }
            }
        }
    }
}
