/*
 * Builds the app's one navigation host, mapping each route string from Screen to a screen
 * composable and giving every screen the same NavHostController so screens can navigate to each
 * other. Navigation starts at the splash route. Destinations use a 240 ms fade with an upward
 * slide on entry and a 160 ms fade on exit, set as host defaults. Three routes read string
 * arguments from the back stack entry and turn them into screen parameters.
 */
package com.evdeza.misskarnataka.ui.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.evdeza.misskarnataka.ui.screens.ApplicationFormScreen
import com.evdeza.misskarnataka.ui.screens.AuditionInfoScreen
import com.evdeza.misskarnataka.ui.screens.AuditionZoneScreen
import com.evdeza.misskarnataka.ui.screens.DashboardScreen
import com.evdeza.misskarnataka.ui.screens.DocumentUploadScreen
import com.evdeza.misskarnataka.ui.screens.EligibilityScreen
import com.evdeza.misskarnataka.ui.screens.HelpScreen
import com.evdeza.misskarnataka.ui.screens.MessagesScreen
import com.evdeza.misskarnataka.ui.screens.NotificationsScreen
import com.evdeza.misskarnataka.ui.screens.PaymentScreen
import com.evdeza.misskarnataka.ui.screens.PhotoUploadScreen
import com.evdeza.misskarnataka.ui.screens.PreparationScreen
import com.evdeza.misskarnataka.ui.screens.ProfileScreen
import com.evdeza.misskarnataka.ui.screens.SplashScreen
import com.evdeza.misskarnataka.ui.screens.StatusScreen
import com.evdeza.misskarnataka.ui.screens.SuccessScreen
import com.evdeza.misskarnataka.ui.screens.TermsScreen
import com.evdeza.misskarnataka.ui.screens.VideoUploadScreen
import com.evdeza.misskarnataka.ui.screens.WelcomeScreen

/**
 * The controller passed in is the only one used here, so a navigate or pop call made by any screen
 * acts on this single back stack.
 */
@Composable
fun SetupNavGraph(navController: NavHostController) {
    // Standard linear forward motion - fade with subtle vertical travel upward.
    val enter = {
        fadeIn(animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing)) +
        slideInVertically(
            animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing),
            initialOffsetY = { 16 }
        )
    }
    // Only the exit fades, and it is shorter than the 240 ms enter, so the outgoing screen is gone
    // before the incoming one settles. The enter slide's initialOffsetY ignores the full height it
    // is given and always returns 16 pixels, so the travel does not scale with screen size or
    // density.
    val exit = {
        fadeOut(animationSpec = tween(durationMillis = 160, easing = FastOutSlowInEasing))
    }

    // Both transitions are held as lambdas and called inside these blocks, so each transition gets
    // a new object. Destinations that set no transitions of their own use these host values.
    NavHost(
        navController    = navController,
        startDestination = Screen.Splash.route,
        enterTransition  = { enter() },
        exitTransition   = { exit() }
    ) {
        // Splash is the start destination, so it is the first screen composed when the host
        // appears.
        composable(Screen.Splash.route) {
            SplashScreen(navController)
        }
        // Welcome passes the same enter and exit lambdas as the host, so it animates the same way
        // as the other screens.
        composable(
            route           = Screen.Welcome.route,
            enterTransition = { enter() },
            exitTransition  = { exit() }
        ) {
            WelcomeScreen(navController)
        }
        // This route and the next thirteen take no arguments. Each of them only receives the
        // controller.
        composable(Screen.Home.route) {
            DashboardScreen(navController)
        }
        composable(Screen.Application.route) {
            ApplicationFormScreen(navController)
        }
        composable(Screen.Status.route) {
            StatusScreen(navController)
        }
        composable(Screen.Notifications.route) {
            NotificationsScreen(navController)
        }
        composable(Screen.Profile.route) {
            ProfileScreen(navController)
        }
        composable(Screen.PhotoUpload.route) {
            PhotoUploadScreen(navController)
        }
        composable(Screen.DocumentUpload.route) {
            DocumentUploadScreen(navController)
        }
        composable(Screen.VideoUpload.route) {
            VideoUploadScreen(navController)
        }
        composable(Screen.AuditionInfo.route) {
            AuditionInfoScreen(navController)
        }
        composable(Screen.Payment.route) {
            PaymentScreen(navController)
        }
        composable(Screen.Help.route) {
            HelpScreen(navController)
        }
        composable(Screen.Messages.route) {
            MessagesScreen(navController)
        }
        composable(Screen.Success.route) {
            SuccessScreen(navController)
        }
        composable(Screen.Eligibility.route) {
            EligibilityScreen(navController)
        }
        // Preparation route requires a topic argument
        composable(
            route     = Screen.Preparation.route + "/{topic}",
            arguments = listOf(navArgument("topic") { type = NavType.StringType })
        ) { backStack ->
            val topic = backStack.arguments?.getString("topic")
            // The topic has no default, so a route without the topic segment does not match this
            // destination. It is read through nullable calls, so the screen must accept a null
            // topic.
            PreparationScreen(navController, topic)
        }
        // Terms - the "flow" argument marks entry from the Apply flow
        composable(
            route     = Screen.Terms.route,
            arguments = listOf(navArgument("flow") { type = NavType.StringType; defaultValue = "" })
        ) { backStack ->
            val isApply = backStack.arguments?.getString("flow") == "apply"
            // With the empty default, a missing flow gives false. Only the exact, case-sensitive
            // text "apply" gives true, so "Apply" also gives false.
            TermsScreen(navController, applyFlow = isApply)
        }
        // Audition zone booking - the "flow" argument marks entry from the Apply flow
        composable(
            route     = Screen.AuditionZone.route,
            arguments = listOf(navArgument("flow") { type = NavType.StringType; defaultValue = "" })
        ) { backStack ->
            val isApply = backStack.arguments?.getString("flow") == "apply"
            // Uses the same check as Terms, but the result is passed as fromApplyFlow instead of
            // applyFlow.
            AuditionZoneScreen(navController, fromApplyFlow = isApply)
        }
    }
}
