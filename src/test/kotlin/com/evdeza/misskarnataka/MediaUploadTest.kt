/*
 * Uploads the profile photos and the intro video through the real screens, answering the gallery
 * picker and the camera as the system would. openFromHome begins as a guest, saves a draft and
 * taps a Home quick link. answer takes the last activity started for result and delivers RESULT_OK
 * with whatever intent its lambda builds. flags reads has_photo, has_full_length_photo and
 * has_intro_video from the stub's stored application, in that order, so each step can check that
 * only its own flag changed. Native graphics mode lets Bitmap encode and decode real pixels.
 */
package com.evdeza.misskarnataka

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ApplicationRepository
import com.evdeza.misskarnataka.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate

/** J10 photos and J12 intro video, picked as the user picks them (gallery, camera) and sent to the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaUploadTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Pass scroll = false for the Welcome button and the chooser options, which are not reached by
     * scrolling.
     */
    private fun tap(text: String, scroll: Boolean = true) =
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    /**
     * The !! fails if the stub holds no application; each flag is read from the stored JSON as a
     * boolean.
     */
    private fun flags() = BackendStub.application()!!.let { a -> listOf("has_photo", "has_full_length_photo", "has_intro_video").map { a[it].asBoolean } }

    /** Begin as a guest, save a draft, then open [item] from Home's quick links. */
    private fun openFromHome(item: String) {
        waitFor("Begin your journey")
        tap("Begin your journey", scroll = false)
        // Seeing the quick link means Home has loaded, so the guest token is stored before it is
        // read.
        waitFor(item)
        val token = SessionManager(rule.activity).getToken()!!
        // A birth date twenty years back keeps the draft's age at 20 whenever the test runs.
        runBlocking { ApplicationRepository(RetrofitClient.apiService).saveApplication(token, ApplicationData(fullName = "Asha Rao", dob = "${LocalDate.now().minusYears(20)}"), true) }
        tap(item)
    }

    /** Answers the picker or camera the screen started, as the system would. */
    private fun answer(result: (Intent) -> Intent?) = rule.runOnUiThread {
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(started, Activity.RESULT_OK, result(started))
    }

    @Test
    fun eachPhotoSlotUploadsACompressedJpegAndSetsOnlyItsFlag() {
        openFromHome("Photos")
        waitFor("0 of 2 uploaded")
        // There are two "Choose photograph" buttons, one per slot. Index 0 is the slot whose
        // upload sets has_photo, as the flags below show.
        rule.onAllNodesWithText("Choose photograph")[0].performClick()
        tap("Choose from gallery", scroll = false)
        // An 800×600 noise PNG is picked, and the assertions below expect a JPEG named photo.jpg
        // to arrive.
        answer { Intent().setData(pickedFile(rule.activity, "IMG_0042.png", noisePng(800, 600))) }
        tap("Upload")
        waitFor("1 of 2 uploaded")
        assertEquals(listOf(true, false, false), flags())
        val photo = BackendStub.uploads()["photo"]!!
        assertEquals("image/jpeg" to "photo.jpg", photo.type to photo.name)
        // Checks the bytes themselves open as a JPEG stream, not only the declared type.
        assertEquals(listOf(0xFF, 0xD8), photo.bytes.take(2).map { it.toInt() and 0xFF })

        // With the first slot filled, a single "Choose photograph" remains, so the plain match
        // finds it.
        tap("Choose photograph")
        tap("Take a photo", scroll = false)
        // The camera writes to the Uri the app put in EXTRA_OUTPUT and returns no data. The lambda
        // fills that file and answers with a null intent.
        answer { camera ->
            val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The shot is written into captures/ under the Uri's last segment, where the picked
            // files also live.
            val shot = File(rule.activity.cacheDir, "captures/${out.lastPathSegment}").apply { writeBytes(noisePng(300, 600)) }
            shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(out) { shot.inputStream() }
            null
        }
        tap("Upload")
        waitFor("2 of 2 uploaded")
        assertEquals(listOf(true, true, false), flags())
        assertEquals("image/jpeg", BackendStub.uploads()["full_length_photo"]!!.type)
    }

    @Test
    fun aClipOverSixtyMegabytesIsHeldBackAndOneWithinLimitsUploads() {
        openFromHome("Video")
        tap("From gallery")
        // pickedFile sizes this file to 61 MB with setLength and writes no bytes; the size alone
        // trips the 60 MB limit.
        answer { Intent().setData(pickedFile(rule.activity, "long.mp4", length = 61L * 1024 * 1024)) }
        waitFor("This video is over the 60 MB limit. Record a shorter clip, or pick a lower-resolution one.")
        // hasClickAction selects the button rather than any plain text with the same words.
        rule.onNode(hasText("Upload video") and hasClickAction()).assertIsNotEnabled()

        // Exactly 48 × 1024 = 49,152 bytes, with values cycling 0 to 250, so a truncation or
        // reordering would fail the byte compare.
        val clip = ByteArray(48 * 1024) { (it % 251).toByte() }
        tap("From gallery")
        answer { Intent().setData(pickedFile(rule.activity, "intro.mp4", clip)) }
        // The size label shows 49,152 / 1024 = 48 KB.
        waitFor("48 KB")
        // The second clip's preview plays on a tap: the play mark gives way.
        rule.onNode(hasContentDescription("Play") and hasClickAction()).performClick()
        rule.onNodeWithContentDescription("Play").assertDoesNotExist()
        rule.onNode(hasText("Upload video") and hasClickAction()).assertIsEnabled().performClick()
        waitFor("Introduction video uploaded")
        assertEquals(listOf(false, false, true), flags())
        val video = BackendStub.uploads()["intro_video"]!!
        assertEquals("video/mp4", video.type)
        assertTrue(video.bytes.contentEquals(clip))
        // Exactly one request reached /application/video, so the refused clip was never sent.
        assertEquals(1, BackendStub.requests().count { it.endsWith("/application/video") })
    }
}
