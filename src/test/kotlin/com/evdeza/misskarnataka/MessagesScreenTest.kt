/*
 * Exercises the support chat. openChat goes from Welcome through the Profile tab to the empty
 * thread, and each test checks what BackendStub.supportMessages recorded. The first test sends
 * text, lets support reply, and moves the activity out of RESUMED and back in. The second attaches
 * a PDF over the 10 MB cap and sees it fail with nothing stored. It then shrinks the same file and
 * retries.
 */
package com.evdeza.misskarnataka

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.evdeza.misskarnataka.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J16: the support chat against the backend stand-in, reached as a new user reaches it. */
@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Unlike the other helpers, this one matches substrings, so "· Sent" or "larger than 10 MB"
     * are found inside longer lines.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits, then clicks without scrolling, for nodes already in view.
     */
    private fun tap(text: String) { waitFor(text); rule.onNodeWithText(text).performClick() }

    /** Welcome → "Begin your journey" → Profile tab → "Support chat". */
    private fun openChat() {
        tap("Begin your journey"); tap("Profile")
        // "Support chat" may sit below the visible part of Profile, hence the scroll.
        waitFor("Support chat"); rule.onNodeWithText("Support chat").performScrollTo().performClick()
        waitFor("No messages yet")
    }

    @Test fun textIsSentAndSupportReplyShowsAndIsMarkedRead() {
        openChat()
        rule.onNode(hasSetTextAction()).performTextInput("When is my audition?")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor("· Sent")
        // single() fails unless exactly one message was stored.
        assertEquals("When is my audition?", BackendStub.supportMessages().single().body)

        BackendStub.replyInSupport("Your batch is on Sunday.")
        // Leaving the app and coming back reloads the thread.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Your batch is on Sunday.")
        // Polls until the last stored message, the support reply, is flagged read once the app has
        // loaded it.
        rule.waitUntil(10_000) { BackendStub.supportMessages().last().isRead }
    }

    @Test fun refusedPdfShowsAsFailedAndRetrySendsIt() {
        openChat()
        val file = File(rule.activity.cacheDir, "captures/marksheet.pdf")
        file.parentFile!!.mkdirs()
        // One byte over 10 MB: the label below still reads 10.0 MB because of rounding.
        file.writeBytes(ByteArray(10 * 1024 * 1024 + 1))  // over FileUtils' 10 MB attachment cap
        val uri = FileProvider.getUriForFile(rule.activity, "com.evdeza.misskarnataka.fileprovider", file)
        // The provider's file descriptors need java.io opened to Robolectric on this JVM; the bytes
        // are handed over as a stream instead (type, name and size still come from the provider).
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        rule.onNodeWithContentDescription("Attach").performClick()
        val shadow = shadowOf(rule.activity)
        rule.runOnIdle {
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The row shows the name and size that the provider reports for the Uri.
        waitFor("marksheet.pdf · 10.0 MB")
        rule.onNodeWithContentDescription("Send").performClick()
        // The refusal happens before any request, so no message is stored.
        waitFor("larger than 10 MB")
        assertTrue(BackendStub.supportMessages().isEmpty())

        // The registered supplier reopens the file on each read, so the same Uri now yields the
        // small bytes. The Retry below sends them, as the byte compare shows.
        file.writeBytes("%PDF-1.4 marks".toByteArray())
        tap("Retry")
        waitFor("· Sent")
        val sent = BackendStub.supportMessages().single()
        // The message kind comes out as pdf, and the attachment keeps the provider's file name.
        assertEquals("pdf" to "marksheet.pdf", sent.kind to sent.attachment!!.name)
        assertTrue(sent.attachment!!.bytes.contentEquals(file.readBytes()))
    }
}
