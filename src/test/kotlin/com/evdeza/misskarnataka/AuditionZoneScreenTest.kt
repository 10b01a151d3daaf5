/*
 * Checks the audition zone screen from both entry points, with Mangaluru marked full on
 * BackendStub before each test. From the apply flow, confirming a zone stores it locally and opens
 * the form, whose Review step shows it. From Audition info, a new choice returns there and shows
 * the zone with its region.
 */
package com.evdeza.misskarnataka

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import com.evdeza.misskarnataka.data.local.ApplyPrefs
import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.ui.navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8: the audition zone, chosen in the apply flow and from Audition info. */
@RunWith(RobolectricTestRunner::class)
class AuditionZoneScreenTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = appRule()

    /**
     * Runs before each test, so the zone list always has one closed entry.
     */
    @Before fun closeMangaluru() = BackendStub.setZoneFull("Mangaluru")

    @Test fun applyFlowChoiceOpensTheFormWhoseReviewShowsIt() {
        rule.beginAsGuest()
        rule.tap("Check eligibility")
        rule.tap("Check Eligibility & Continue")
        rule.tap("Eligibility Declaration")
        rule.tap("Terms & Privacy")
        rule.tap("I Agree & Continue")
        rule.tap("Mysuru")
        rule.waitFor("Your choice")
        rule.tap("Confirm & Continue")
        rule.waitForRoute(Screen.Application.route)
        assertEquals("Mysuru", ApplyPrefs.auditionCity(rule.activity))
        rule.tap("Review")
        rule.waitFor("Audition zone")
        rule.waitFor("Mysuru")
    }

    @Test fun newChoiceFromAuditionInfoShowsThere() {
        rule.beginAsGuest()
        rule.open(Screen.AuditionInfo.route)
        rule.waitFor("Not chosen yet")
        rule.tap("Choose your audition zone")
        // The server's list marks the full zone closed: it can't be chosen.
        rule.waitFor("Registration closed")
        // Confirm stays disabled while no zone is selected.
        rule.onNode(hasText("Confirm zone")).assertIsNotEnabled()
        rule.tap("Hubballi")
        rule.tap("Confirm zone")
        rule.waitFor("North-West Zone")
        rule.waitFor("Hubballi")
        // Confirming from Audition info goes back there rather than to the form.
        assertEquals(Screen.AuditionInfo.route, rule.route)
    }
}
