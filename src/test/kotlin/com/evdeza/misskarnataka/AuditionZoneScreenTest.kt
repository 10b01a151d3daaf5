package com.evdeza.misskarnataka

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import com.evdeza.misskarnataka.data.local.ApplyPrefs
import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.ui.navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuditionZoneScreenTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun press(text: String) = rule.onNodeWithText(text).performClick()

    /** The activity's NavController, found among its lifecycle's observers (NavHost adds it there). */
    private fun nav(): NavController {
        val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap")
            .apply { isAccessible = true }.get(rule.activity.lifecycle) as Iterable<Map.Entry<*, *>>
        val observer = observers.map { it.key!! }.first { it.javaClass.name.startsWith("androidx.navigation.NavController") }
        return observer.javaClass.declaredFields.first { it.type == NavController::class.java }
            .apply { isAccessible = true }.get(observer) as NavController
    }

    /** Begins as a guest, then opens [route] as the Home screen's link does. */
    private fun openFromHome(route: String) {
        shown("Begin your journey")
        rule.onNodeWithText("Begin your journey").performClick()
        shown("Profile")
        rule.runOnIdle { nav().navigate(route) }
    }

    @Before fun closeMangaluru() = BackendStub.setZoneFull("Mangaluru")

    @Test fun applyFlowChoiceOpensTheForm() {
        openFromHome(Screen.Eligibility.route)
        shown("Check Eligibility & Continue")
        press("Check Eligibility & Continue")
        shown("I Agree & Continue")
        tap("Eligibility Declaration")
        tap("Terms & Privacy")
        press("I Agree & Continue")
        shown("Mysuru")
        tap("Mysuru")
        shown("Your choice")
        press("Confirm & Continue")
        rule.waitUntil(10_000) { nav().currentDestination?.route == Screen.Application.route }
        assertEquals("Mysuru", ApplyPrefs.auditionCity(rule.activity))
    }

    @Test fun newChoiceFromAuditionInfoShowsThere() {
        openFromHome(Screen.AuditionInfo.route)
        shown("Not chosen yet")
        tap("Choose your audition zone")
        // The server's list marks the full zone closed: tapping it chooses nothing.
        shown("Registration closed")
        tap("Mangaluru")
        rule.onNodeWithText("Confirm zone").assertIsNotEnabled()
        tap("Hubballi")
        press("Confirm zone")
        shown("North-West Zone")
        rule.onNodeWithText("Hubballi").assertExists()
        assertEquals(Screen.AuditionInfo.route, nav().currentDestination?.route)
    }
}
