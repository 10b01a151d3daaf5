/*
 * Checks the Help screen against config set in BackendStub, and checks WhatsAppSupport.link on its
 * own. The first test sets the config, begins as a guest, opens the Help route and follows the
 * WhatsApp button to the activity it starts.
 */
package com.evdeza.misskarnataka

import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.ui.components.WhatsAppSupport
import com.evdeza.misskarnataka.ui.navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J20 help, and the WhatsApp link rules. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = appRule()

    @Test fun helpFillsTheFaqFromConfigAndOpensWhatsApp() {
        // Config is set before the guest begins, so the FAQ text built from it already carries 26
        // and the number when Help loads.
        BackendStub.setConfig("max_age", 26)
        BackendStub.setConfig("support_whatsapp", "+91 98450-12345")
        rule.beginAsGuest()
        rule.open(Screen.Help.route)
        rule.waitFor("Women aged 18 to 26 years who meet the eligibility criteria for Miss Karnataka 2025.")
        rule.waitFor("Yes. The registration fee is ₹ 999", substring = true)
        rule.waitFor("support@pageant.example")
        rule.tap("Chat on WhatsApp")
        val opened = shadowOf(rule.activity).nextStartedActivity
        // Spaces, dashes and the plus sign are stripped, so the started Uri equals link() on the
        // digits alone, with the default message.
        assertEquals(WhatsAppSupport.link("919845012345"), opened.dataString)
    }

    @Test fun whatsAppLinkRules() {
        assertNull(WhatsAppSupport.link(null))
        assertNull(WhatsAppSupport.link("98450 1234")) // under ten digits
        assertEquals("https://wa.me/919845012345?text=Hi", WhatsAppSupport.link("+91 98450-12345", message = "Hi"))
        // The registration ID goes after the message in parentheses, and the whole text is
        // percent-encoded, for example a space becomes %20 and a colon %3A.
        assertEquals("https://wa.me/9845012345?text=Hi%20(Registration%20ID%3A%20MK-MYS-0001)",
            WhatsAppSupport.link("9845012345", "MK-MYS-0001", "Hi"))
        // A blank registration ID gives the same link as none.
        assertEquals(WhatsAppSupport.link("9845012345", message = "Hi"), WhatsAppSupport.link("9845012345", " ", "Hi"))
        // With no message, a default greeting is encoded in.
        assertEquals("https://wa.me/9845012345?text=Hello%20Miss%20Karnataka%20Team%2C%20I%20need%20help%20with%20my%20application.",
            WhatsAppSupport.link("9845012345"))
    }
}
