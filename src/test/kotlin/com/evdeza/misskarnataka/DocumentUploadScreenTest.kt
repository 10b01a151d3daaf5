/*
 * Drives the Documents screen under Robolectric. Before each test, openDocuments begins as a
 * guest, saves a draft application through ApplicationRepository and opens Profile → Documents.
 * pickAndUpload then writes the bytes into the cache and exposes them as a FileProvider content
 * Uri. It answers the chooser's started activity with that Uri and taps Upload. The assertions
 * read what BackendStub recorded. The env rule has order 0, so it wraps the Compose rule's launch
 * and teardown of MainActivity.
 */
package com.evdeza.misskarnataka

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ApplicationRepository
import com.evdeza.misskarnataka.stubs.BackendStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentUploadScreenTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree for up to ten seconds until some node shows exactly [text]; if it
     * never appears, waitUntil times out and the test fails.
     */
    private fun shown(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls before clicking because cards lower on the screen may be out of view. onNodeWithText
     * fails if more than one node matches.
     */
    private fun tapWhenShown(text: String) = shown(text).also { rule.onNodeWithText(text).performScrollTo().performClick() }

    /** A guest with a saved draft (as the form leaves it) opens Profile → Documents. */
    @Before fun openDocuments() {
        // FileProvider keeps its roots for the JVM; each test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shown("Begin your journey")
        rule.onNodeWithText("Begin your journey").performClick()
        shown("Profile")
        // The birth date is set twenty years back from today, so the age stays at 20 whenever the
        // test runs.
        val draft = ApplicationData(fullName = "Asha Rao", dob = LocalDate.now().minusYears(20).toString())
        runBlocking {
            // The token is the one "Begin your journey" stored; the !! fails at once if it is
            // missing.
            ApplicationRepository(RetrofitClient.apiService).saveApplication(SessionManager(rule.activity).getToken()!!, draft, true)
        }
        // Profile is opened only after the draft exists, so Documents loads with an application
        // present.
        rule.onNodeWithText("Profile").performClick()
        tapWhenShown("Documents")
    }

    /** Picks [name] through the card's chooser and the system picker, then taps Upload. */
    private fun pickAndUpload(card: String, source: String, name: String, bytes: ByteArray) {
        // Each pick reuses the captures folder. mkdirs does nothing once the folder exists, and
        // writeBytes overwrites a file with the same name.
        val file = File(rule.activity.cacheDir, "captures").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }
        // The authority must match the app's provider, and the file must sit under a root that
        // provider declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(rule.activity, "com.evdeza.misskarnataka.fileprovider", file)
        // Type and name come from FileProvider; the bytes straight from the file (Robolectric's
        // ParcelFileDescriptor needs java.io opened on this JVM).
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // The card opens a chooser, and [source] selects the flow, which starts an activity for
        // result that is answered below.
        tapWhenShown(card)
        rule.onNodeWithText(source).performClick()
        // runOnIdle lets the click finish first, so the picker's intent has already been started
        // when it is read.
        rule.runOnIdle {
            val activity = shadowOf(rule.activity)
            // Delivers RESULT_OK with the Uri as the result's data, as a system picker would, to
            // the launcher registered for that intent.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        tapWhenShown("Upload")
    }

    @Test fun pdfIdProofAndJpgAgeProofUpload() {
        val pdf = "%PDF-1.4\n%%EOF\n".toByteArray()
        pickAndUpload("Choose ID proof", "Choose a PDF", "id.pdf", pdf)
        // Waiting for "Replace" confirms the first upload finished before the second pick begins.
        shown("Replace ID proof")
        val jpg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        pickAndUpload("Choose Age proof", "Choose from gallery", "age.jpg", jpg)
        // The counter reads 2 of 2 only after both cards have uploaded.
        shown("2 of 2 uploaded")

        val app = BackendStub.application()!!
        assertTrue(app["has_id_proof"].asBoolean && app["has_age_proof"].asBoolean)
        val files = BackendStub.uploads()
        // Types are keyed by multipart field name, so id_proof and age_proof each keep the type
        // derived from their picked file.
        assertEquals("application/pdf" to "image/jpeg", files["id_proof"]!!.type to files["age_proof"]!!.type)
        // The PDF bytes arrive unchanged; the JPEG's bytes are not compared.
        assertArrayEquals(pdf, files["id_proof"]!!.bytes)
    }

    @Test fun unsupportedFileShowsFileUtilsMessageOnItsCard() {
        // A .txt picked through the PDF flow is refused by the type check before any request, so
        // the message lands on the card and uploads stays empty.
        pickAndUpload("Choose ID proof", "Choose a PDF", "notes.txt", "plain text".toByteArray())
        shown("Unsupported file type. Use a JPG, PNG, WEBP image or a PDF.")
        rule.onNodeWithText("Try again").assertExists()
        assertTrue(BackendStub.uploads().isEmpty())
    }
}
