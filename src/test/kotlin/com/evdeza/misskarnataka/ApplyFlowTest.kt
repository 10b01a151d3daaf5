/*
 * Runs the eligibility and terms screens in MainActivity with BackendStub as the server. The first
 * test checks that config values appear and that accepting both documents stores consents locally
 * and on the application. It also checks that this opens the audition zone in the apply flow. The
 * others check that closed registration disables continuing, and that terms read elsewhere return
 * Home and send nothing when no application exists.
 */
package com.evdeza.misskarnataka

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.evdeza.misskarnataka.data.local.ApplyPrefs
import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.ui.navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6 eligibility, J7 terms. */
@RunWith(RobolectricTestRunner::class)
class ApplyFlowTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = appRule()

    private fun acceptTerms() {
        rule.waitFor("Version 2025.1", substring = true) // the config, and so the version, has loaded
        rule.tap("Eligibility Declaration")
        // With only one of the two documents opened, Continue is still disabled.
        rule.onNodeWithText("I Agree & Continue").assertIsNotEnabled()
        rule.tap("Terms & Privacy")
        rule.tap("I Agree & Continue")
    }

    @Test fun eligibilityFromConfigThenTermsSendConsentsAndGoOnToTheAuditionZone() {
        // A minimum age of 19 must appear as the 19–24 band below.
        BackendStub.setConfig("min_age", 19)
        BackendStub.setConfig("eligibility_notice", "Auditions close on 30 September.")
        createApplication(rule.beginAsGuest())
        rule.open(Screen.Eligibility.route)
        rule.waitFor("19–24 Years")
        rule.waitFor("Auditions close on 30 September.")
        rule.tap("Check Eligibility & Continue")
        acceptTerms()
        rule.waitForRoute(Screen.AuditionZone.route)
        // The route's flow argument marks the apply flow.
        assertEquals("apply", rule.nav.currentBackStackEntry!!.arguments!!.getString("flow"))
        assertTrue(ApplyPrefs.eligibilityAccepted(rule.activity) && ApplyPrefs.termsAccepted(rule.activity))
        assertEquals("2025.1", ApplyPrefs.termsVersion(rule.activity))
        // Consents reach BackendStub in the background, so the test waits for them before reading
        // the record.
        rule.until("consents stored") { BackendStub.application()!!.has("consent_terms") }
        val app = BackendStub.application()!!
        listOf("consent_info", "consent_terms", "consent_privacy", "consent_media").forEach { assertTrue(app[it].asBoolean) }
    }

    @Test fun closedRegistrationDisablesContinue() {
        BackendStub.setRegistrationOpen(false)
        rule.beginAsGuest()
        rule.open(Screen.Eligibility.route)
        rule.waitFor("Registrations are closed", substring = true)
        rule.onNodeWithText("Check Eligibility & Continue").assertIsNotEnabled()
    }

    @Test fun termsReadOutsideTheApplyFlowGoBackAndSendNothingWithoutAnApplication() {
        rule.beginAsGuest()
        rule.open(Screen.Terms.read())
        acceptTerms()
        rule.waitForRoute(Screen.Home.route)
        assertTrue(ApplyPrefs.termsAccepted(rule.activity))
        // The screen looked up the application but, finding none, wrote nothing.
        assertTrue("GET /hcgi/api/mk/mobile/application" in BackendStub.requests())
        assertTrue(BackendStub.requests().none { it.startsWith("PATCH") || it.startsWith("POST /hcgi/api/mk/mobile/application") })
    }
}
