package com.evdeza.misskarnataka

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavHostController
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ApplicationRepository
import com.evdeza.misskarnataka.ui.navigation.Screen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import java.time.LocalDate

/** Shared steps of the UI tests: MainActivity under a compose rule, against the backend stand-in. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * The compose rule over MainActivity. Effects run on a StandardTestDispatcher, so a LaunchedEffect resumed by
 * a network callback continues on the test's main thread, as on a device; with the default unconfined one it
 * would continue on OkHttp's thread, where navigating throws.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule(): AppRule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/**
 * A single look at the current tree, without waiting. With substring, part of a node's text is
 * enough.
 */
fun AppRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Runs frames (and so the effects' dispatcher) and the main looper until [condition] holds. */
fun AppRule.until(what: String, condition: () -> Boolean) {
    // The ten-second cap makes a text or route that never comes fail with its name instead of
    // hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
        // Advancing one frame runs pending effects on the test dispatcher; waitForIdle then drains
        // the main looper.
        mainClock.advanceTimeByFrame()
        waitForIdle()
        // The short sleep gives OkHttp's threads time to deliver responses before the next check.
        Thread.sleep(5)
    }
}

fun AppRule.waitFor(text: String, substring: Boolean = false) = until(text) { shows(text, substring) }

/** Taps the clickable [text] once it is enabled (its click action, so one below the fold needs no scrolling). */
fun AppRule.tap(text: String) {
    // isEnabled waits out buttons that are disabled while loading. The semantics click skips the
    // on-screen check that performClick makes.
    val target = hasText(text) and hasClickAction() and isEnabled()
    until("$text enabled") { onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
    onNode(target).performSemanticsAction(SemanticsActions.OnClick)
}

/** The NavController of MainActivity's NavHost: the observer it adds to the activity's lifecycle holds it. */
val AppRule.nav: NavHostController get() {
    // Reads LifecycleRegistry's private observerMap by reflection; the cast expects its entries to
    // iterate as Map.Entry.
    val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap")
        .apply { isAccessible = true }.get(activity.lifecycle) as Iterable<Map.Entry<*, *>>
    // first throws when no NavController observer is registered yet, as before the NavHost is
    // composed.
    val observer = observers.map { it.key!! }.first { it.javaClass.name.startsWith("androidx.navigation.NavController") }
    // single() expects the observer to hold exactly one field: the controller.
    return observer.javaClass.declaredFields.single().apply { isAccessible = true }.get(observer) as NavHostController
}

val AppRule.route: String? get() = nav.currentBackStackEntry?.destination?.route

val AppRule.backStack: List<String> get() = nav.currentBackStack.value.mapNotNull { it.destination.route }

/**
 * This compares against the destination's route pattern, not the filled-in path, so routes with
 * arguments must be passed as their pattern.
 */
fun AppRule.waitForRoute(route: String) = until(route) { this.route == route }

/** Navigates to [route] as the link the user taps for it (on Home or deeper) does. */
fun AppRule.open(route: String) { runOnUiThread { nav.navigate(route) }; waitForIdle() }

/** Begin as guest: Splash → Welcome → "Begin your journey" → Home; returns the stored token. */
fun AppRule.beginAsGuest(): String {
    tap("Begin your journey")
    waitForRoute(Screen.Home.route)
    // Waits for Home's content, not just its route, before reading the token.
    waitFor("Alerts")
    // !! fails the test when no guest token was stored.
    return SessionManager(activity).getToken()!!
}

/** A draft application saved through the app's repository, as the form would save it. */
fun createApplication(token: String, city: String = "Mysuru") = runBlocking {
    // A birth date 20 years back stays inside the age band on any day. !! fails the test when the
    // save returns no data.
    ApplicationRepository(RetrofitClient.apiService).saveApplication(token, ApplicationData(
        fullName = "Asha Rao", dob = LocalDate.now().minusYears(20).toString(),
        email = "asha@example.com", auditionCity = city), isNew = true).body()!!.data!!
}
