/*
 * Covers launch routing, guest sign-in, renewal of an expired session, and the bottom bar.
 * guestCalls counts the /auth/guest requests in BackendStub's log. With it, the first test shows
 * that the splash fetched a token once, and that neither Begin nor a relaunch with the stored
 * session fetched another. The expiry test invalidates every token on the stub and waits for a new
 * stored token and the Home route.
 */
package com.evdeza.misskarnataka

import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.ui.navigation.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1 launch and splash routing, J2 begin as guest, J3 session expiry, J5 the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class LaunchAndSessionTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = appRule()

    /**
     * A getter, so each read recounts the log at that moment.
     */
    private val guestCalls get() = BackendStub.requests().count { it.endsWith("/auth/guest") }

    @Test fun splashRoutesToWelcomeThenGuestOpensHome_andRelaunchWithSessionGoesHome() {
        // Catches the splash while it still shows, before it moves on to Welcome.
        rule.until("splash") { rule.shows("MISS") }
        assertEquals(Screen.Splash.route, rule.route)
        // Exactly one node, matched in any case, so the tagline is drawn once.
        assertEquals(1, rule.onAllNodesWithText("A Grand New Chapter", ignoreCase = true).fetchSemanticsNodes().size) // its tagline once
        rule.waitFor("Begin your journey")
        assertEquals(Screen.Welcome.route, rule.route)
        rule.until("guest token") { guestCalls == 1 } // the splash warmed the guest token
        val token = rule.beginAsGuest()
        assertEquals(BackendStub.tokenOf(), token)
        assertEquals(1, guestCalls)
        // secure_prefs holds entries, yet none of its values contains the token's text.
        val stored = rule.activity.getSharedPreferences("secure_prefs", 0).all
        assertTrue(stored.isNotEmpty() && stored.values.none { "$it".contains(token) })

        // Closing the scenario and launching a fresh activity stands for a relaunch. The stored
        // session skips Welcome and lands on a screen with the Alerts tab.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor("Alerts")
            assertFalse(rule.shows("Begin your journey"))
        }
        // Still one, so the relaunch made no new guest request.
        assertEquals(1, guestCalls)
    }

    @Test fun bottomBarSwitchesTopLevelScreensAndShowsOnlyThere() {
        rule.beginAsGuest()
        listOf(
            Triple("Apply", Screen.Application.route, null),
            Triple("Status", Screen.Status.route, "Your journey"),
            Triple("Alerts", Screen.Notifications.route, "No alerts yet"),
            Triple("Profile", Screen.Profile.route, "Theme"),
            Triple("Home", Screen.Home.route, null),
        ).forEach { (label, route, content) ->
            rule.tap(label)
            rule.waitForRoute(route)
            content?.let { rule.waitFor(it) }
        }
        // A tab's screen reached through a link (Success's "View my status"): Home shows Home.
        rule.open(Screen.Status.route)
        // From a Status reached by a link, Home returns to Home alone instead of stacking another
        // Home.
        rule.tap("Home")
        rule.waitForRoute(Screen.Home.route)
        assertEquals(listOf(Screen.Home.route), rule.backStack)
        // Help is reached from Profile, and the bottom bar is hidden there, so neither tab label
        // shows.
        rule.tap("Profile")
        rule.tap("Help")
        rule.waitFor("Help & Support")
        assertFalse(rule.shows("Alerts") || rule.shows("Home"))
    }

    @Test fun expiredTokenRenewsTheGuestSessionAndReturnsHome() {
        val old = rule.beginAsGuest()
        BackendStub.expireTokens()
        // The Alerts load is the first request after expiry, and its 401 is what starts renewal.
        rule.tap("Alerts") // its load answers 401 TOKEN_EXPIRED
        val session = SessionManager(rule.activity)
        // Passes only once a different token is stored and the route is Home.
        rule.until("renewal") { session.getToken().let { it != null && it != old } && rule.route == Screen.Home.route }
        val renewed = session.getToken()!!
        assertNotEquals(old, renewed)
        assertEquals(BackendStub.tokenOf(), renewed)
        // The count stays at one, so renewal did not add a contestant on the stub.
        assertEquals(1, BackendStub.contestantCount())
        // The server accepts the renewed token.
        assertTrue(runBlocking { RetrofitClient.apiService.getProfile("Bearer $renewed") }.isSuccessful)
        assertEquals(listOf(Screen.Home.route), rule.backStack)
    }
}
