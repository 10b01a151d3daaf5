/*
 * Opens the audition info, preparation and success routes directly with appRule's open helper
 * after beginning as a guest. It checks their text and where their buttons lead. Audition details
 * come from createApplication and BackendStub.scheduleBatch. Navigation is read back from
 * rule.route and rule.backStack.
 */
package com.evdeza.misskarnataka

import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.ui.navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J18 audition info, J19 preparation, J21 success. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = appRule()

    @Test fun auditionInfoShowsTheZoneAndTheScheduledBatch() {
        createApplication(rule.beginAsGuest(), city = "Mysuru")
        // The zone and the first date and venue checked below are not passed here; they follow
        // from the Mysuru city given above.
        BackendStub.scheduleBatch("Batch A", "2025-09-14", "10:30 AM", "Town Hall, Mysuru", seat = "A-17")
        rule.open(Screen.AuditionInfo.route)
        listOf("Mysuru", "South Zone", "Date · 2025-09-13", "Venue · Pageant Audition Hall, Mysuru",
            "Batch A", "Date · 2025-09-14", "Reporting time · 10:30 AM", "Venue · Town Hall, Mysuru", "Seat / slot · A-17",
        ).forEach { rule.waitFor(it) }
    }

    @Test fun auditionInfoWithoutABatchLeadsToAlerts() {
        rule.beginAsGuest()
        rule.open(Screen.AuditionInfo.route)
        // With no application and no batch, both placeholders show instead of details.
        rule.waitFor("Not chosen yet")
        rule.waitFor("No audition scheduled")
        rule.tap("View alerts")
        rule.waitForRoute(Screen.Notifications.route)
    }

    @Test fun preparationShowsOneTopicPerKey() {
        rule.beginAsGuest()
        listOf("grooming" to "Grooming tips", "audition" to "Audition preparation", "styling" to "Styling guide",
            "photos" to "Photo guidelines", "video" to "Introduction video tips", "faq" to "Frequently asked",
            "unknown" to "Grooming tips",
        ).forEach { (key, title) ->
            rule.open(Screen.Preparation.of(key))
            rule.waitFor(title)
        }
    }

    @Test fun successLeadsToStatusOrHome() {
        rule.beginAsGuest()
        rule.open(Screen.Success.route)
        rule.tap("View my status")
        rule.waitFor("Your journey")
        // "View my status" leaves Home beneath Status, and Success itself is not kept on the
        // stack.
        assertEquals(listOf(Screen.Home.route, Screen.Status.route), rule.backStack)
        rule.open(Screen.Success.route)
        rule.tap("Back to home")
        rule.waitForRoute(Screen.Home.route)
        // "Back to home" leaves Home alone on the stack.
        assertEquals(listOf(Screen.Home.route), rule.backStack)
    }
}
