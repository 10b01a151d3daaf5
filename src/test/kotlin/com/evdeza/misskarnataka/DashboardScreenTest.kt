package com.evdeza.misskarnataka

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** J4: Home after Begin, then the organisers act and a quick link round trip brings their news. */
@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun homeShowsJourneyAlertAndSupportBadge() {
        waitFor("Begin your journey")
        rule.onNodeWithText("Begin your journey").performClick()
        // A new guest has no application: the journey starts, and the server's banner shows.
        waitFor("Not started")
        waitFor("Registrations are open")
        rule.onNodeWithText("Apply now").performScrollTo().performClick() // the banner's web link opens
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://pageant.example/apply", view.action to view.dataString)
        rule.onNodeWithText("You're all caught up").assertExists()

        // The contestant's application goes under review; the organisers post an alert and reply in support.
        val token = BackendStub.tokenOf()!!
        runBlocking {
            RetrofitClient.apiService.createApplication("Bearer $token",
                ApplicationData(fullName = "Asha Rao", dob = LocalDate.now().minusYears(20).toString()))
        }
        BackendStub.setApplicationStatus("Under Review")
        BackendStub.postAlert("Audition dates announced", "Mysuru auditions open on 13 September.")
        BackendStub.replyInSupport("We have received your documents.")

        // A quick link opens its screen; coming back resumes Home, which reloads.
        rule.onNodeWithText("Help").performScrollTo().performClick()
        waitFor("Help & Support")
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("In review")
        waitFor("Hello, Asha Rao")
        waitFor("Audition dates announced")
        rule.onNode(hasText("Support") and hasText("1")).assertExists()
        rule.onNodeWithText("You're all caught up").assertDoesNotExist()

        val log = BackendStub.requests()
        assertEquals(2, log.count { it.endsWith("/mk/mobile/support/messages") })
        assertTrue(log.any { it.endsWith("/mk/mobile/banners") })
    }
}
