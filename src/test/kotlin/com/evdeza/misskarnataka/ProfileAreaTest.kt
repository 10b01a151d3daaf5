package com.evdeza.misskarnataka

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.ui.theme.ThemeMode
import com.evdeza.misskarnataka.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13 status, J14 alerts, J15 profile and theme. */
@RunWith(RobolectricTestRunner::class)
class ProfileAreaTest {
    /**
     * Order 0 so the reset runs before appRule launches MainActivity.
     */
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = appRule()

    @Test fun statusShowsTheJourneyFromTheProfilesStatusAndPayment() {
        createApplication(rule.beginAsGuest())
        rule.tap("Status")
        rule.waitFor("Draft")
        rule.waitFor("Your draft is saved.", substring = true)
        rule.waitFor("Continue")
        BackendStub.confirmPayment()
        rule.tap("Home")
        rule.tap("Status")
        rule.waitFor("Fee paid")
        rule.waitFor("Your registration fee is confirmed.")
        // Once the fee is paid, the Continue action is gone.
        assertFalse(rule.shows("Continue"))
    }

    @Test fun alertsListAndTappingAnUnreadOneMarksItReadOnTheServer() {
        rule.beginAsGuest()
        val first = BackendStub.postAlert("Audition dates announced", "Mysuru auditions are on 13 September.")
        BackendStub.postAlert("Welcome", "Thanks for registering.")
        rule.tap("Alerts")
        rule.waitFor("Welcome")
        rule.waitFor("Mysuru auditions are on 13 September.")
        // Counted now so that the later assertion sees only the requests the taps caused.
        val before = BackendStub.requests().size
        rule.tap("Audition dates announced")
        rule.until("alert read") { BackendStub.notifications().single { it.id == first }.isRead }
        // Only the tapped alert is marked; the other one stays unread.
        assertFalse(BackendStub.notifications().single { it.id != first }.isRead)
        // The row stays read: once the screen's list has it read, tapping it again sends nothing,
        // and no reload races the mark.
        val alerts = ViewModelProvider(rule.nav.currentBackStackEntry!!)[MainViewModel::class.java]
        // Also waits for the view model's own list, so the second tap meets a row that is already
        // read.
        rule.until("row read") { alerts.notifications.value.single { it.id == first }.isRead }
        rule.waitForIdle()
        rule.tap("Audition dates announced")
        rule.waitForIdle()
        // Exactly one mark request, and no notifications reload or second PATCH after it.
        assertEquals(listOf("PATCH /hcgi/api/mk/mobile/notifications/$first/read"), BackendStub.requests().drop(before))
        rule.tap("Home")
        rule.waitFor("Thanks for registering.")
        // After the read, Home shows only the unread alert's body.
        assertFalse(rule.shows("Mysuru auditions are on 13 September."))
    }

    @Test fun profileShowsIdentityAndKeepsTheThemeAcrossLaunches() {
        val app = createApplication(rule.beginAsGuest())
        rule.tap("Profile")
        listOf("Asha Rao", "asha@example.com", app.registrationId!!, "Royal plum — the pageant look").forEach { rule.waitFor(it) }
        // The theme switch is the only toggleable node; onNode fails if there are none or several.
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitFor("Ivory — easier in daylight")

        // No reset runs between the two launches, so the theme on relaunch can only come from what
        // was saved.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("Profile")
            rule.waitFor("Ivory — easier in daylight")
            rule.onNode(isToggleable()).assertIsOff()
            // The process-wide theme flag must agree with the restored setting.
            assertFalse(ThemeMode.isDark)
        }
    }
}
