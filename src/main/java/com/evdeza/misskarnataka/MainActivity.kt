/*
 * Hosts the app's whole Compose UI: it loads the saved theme mode, turns on edge-to-edge drawing,
 * and wraps the navigation graph in a Scaffold. A long-lived effect listens for session-expiry
 * events, renews the guest session and resets navigation to Home. The bottom bar appears only on
 * five top-level routes and hides while the on-screen keyboard is up. While the keyboard is up,
 * the content insets also drop the bottom system-bar side.
 */
package com.evdeza.misskarnataka

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.evdeza.misskarnataka.data.network.AuthEvents
import com.evdeza.misskarnataka.data.network.GuestSession
import com.evdeza.misskarnataka.ui.components.MKBottomBarV2
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.navigation.SetupNavGraph
import com.evdeza.misskarnataka.ui.theme.MissKarnatakaTheme
import com.evdeza.misskarnataka.ui.theme.PlumBlack
import com.evdeza.misskarnataka.ui.theme.ThemeMode

/**
 * The opt-in is needed because WindowInsets.isImeVisible, read below, is an experimental layout
 * API.
 */
@OptIn(ExperimentalLayoutApi::class)
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so the stored choice is loaded before anything is composed.
        ThemeMode.load(this)  // restore user's theme choice
        enableEdgeToEdge()
        setContent {
            MissKarnatakaTheme {
                val navController     = rememberNavController()
                val navBackStackEntry by navController.currentBackStackEntryAsState()
                val currentDestination = navBackStackEntry?.destination
                val context = LocalContext.current

                // Handle session expiry — silently renew and go home
                LaunchedEffect(Unit) {
                    // Because the effect is keyed on Unit, one collector starts when this content
                    // enters composition and is not restarted on recomposition. For each event,
                    // renew is called before navigating.
                    AuthEvents.sessionExpired.collect {
                        GuestSession.renew(context)
                        navController.navigate(Screen.Home.route) {
                            // Popping up to 0 with inclusive clears the entire back stack, so Back
                            // from Home cannot return to screens from the expired session.
                            popUpTo(0) { inclusive = true }
                        }
                    }
                }

                // Only these routes get the bottom bar; any other destination is drawn without
                // one.
                val bottomBarScreens = listOf(
                    Screen.Home,
                    Screen.Application,
                    Screen.Status,
                    Screen.Notifications,
                    Screen.Profile
                )

                val keyboardOpen = WindowInsets.isImeVisible
                // For example, on Screen.Status with the keyboard closed this is true; on the same
                // route with the keyboard open it is false.
                val showBottomBar = currentDestination?.route in bottomBarScreens.map { it.route } && !keyboardOpen
                Scaffold(
                    bottomBar = {
                        if (showBottomBar) {
                            MKBottomBarV2(navController, currentDestination?.route)
                        }
                    },
                    containerColor = PlumBlack,
                    contentWindowInsets = if (keyboardOpen)
                        WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
                    else
                        ScaffoldDefaults.contentWindowInsets
                ) { innerPadding ->
                    Box(modifier = Modifier.padding(innerPadding).background(PlumBlack)) {
                        // The inner padding keeps graph content clear of the bottom bar and
                        // system-bar insets.
                        SetupNavGraph(navController)
                    }
                }
            }
        }
    }
}
