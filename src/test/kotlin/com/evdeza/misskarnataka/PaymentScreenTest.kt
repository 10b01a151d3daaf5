package com.evdeza.misskarnataka

import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI as IMAGES
import androidx.compose.ui.test.*
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest {
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = appRule()

    /** The gallery: MediaStore's provider (Robolectric has none); each row's bytes in memory. */
    class Gallery : ContentProvider() {
        // Each insert adds one pair: the ContentValues the app passed, and a buffer that collects
        // whatever the app writes to the returned uri.
        val rows = mutableListOf<Pair<ContentValues, ByteArrayOutputStream>>()
        override fun onCreate() = true
        // The id is 1 plus the rows already present, so the first image gets .../1. The shadow
        // resolver then maps that uri to the row's buffer, so openOutputStream on it writes into
        // memory.
        override fun insert(u: Uri, v: ContentValues?) = ContentUris.withAppendedId(u, 1L + rows.size).also {
            rows += v!! to ByteArrayOutputStream(); shadowOf(context!!.contentResolver).registerOutputStream(it, rows.last().second)
        }
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf("t"))
            .apply { rows.forEach { addRow(arrayOf("${it.first.get("mime_type")} ${it.first.get("relative_path")}")) } }
        override fun getType(u: Uri) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Every wait in this class matches on a substring, so "₹ 999" is found inside a longer line.
     */
    private fun waitFor(text: String) = rule.waitFor(text, substring = true)
    private fun tap(text: String) = rule.tap(text)

    /** A new guest with an application (so a registration id) opens Payment from Profile. */
    private fun openPayment() {
        rule.beginAsGuest()
        runBlocking { RetrofitClient.apiService.createApplication("Bearer ${BackendStub.tokenOf()}", ApplicationData(fullName = "Asha Rao", dob = "2004-03-01")) }
        tap("Profile"); waitFor("Payment"); tap("Payment"); waitFor("UPI ID")
    }

    private fun sendShot(bytes: ByteArray) {
        val file = File(rule.activity.cacheDir, "paid.png").apply { writeBytes(bytes) }
        tap("Choose screenshot")
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, -1, Intent().setData(Uri.fromFile(file))) }
        tap("Send screenshot")
    }

    @Test fun showsFeeAndUpiDetailsSavesTheQrAndAServerRefusal() {
        // The authority "media" is MediaStore's, so inserts under EXTERNAL_CONTENT_URI reach this
        // Gallery. The returned instance lets the test read the stored bytes.
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, "media")
        openPayment()
        waitFor("₹ 999"); waitFor("mk-fees@example"); waitFor("Pageant Registrations")
        tap("Save QR"); waitFor("QR saved to your gallery.")
        val rows = rule.activity.contentResolver.query(IMAGES, null, null, null, null)!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        assertEquals(listOf("image/png Pictures/MissKarnataka"), rows)
        // Bytes 1–3 of a PNG signature read "PNG", so this shows that real PNG data, not just a
        // row, was written.
        assertEquals("PNG", String(gallery.rows[0].second.toByteArray(), 1, 3))
        // Billing confirms meanwhile: the stand-in refuses the screenshot; its `error` text shows.
        BackendStub.confirmPayment()
        sendShot(byteArrayOf(1)); waitFor("Your registration fee is already paid.")
    }

    @Test fun screenshotAwaitsConfirmationThenPaidShowsTheReceipt() {
        openPayment()
        val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2)
        sendShot(bytes); waitFor("Awaiting confirmation")
        assertArrayEquals(bytes, BackendStub.screenshot()!!.bytes)
        // This sets payment_status to "paid" and records paid_at. It also issues a receipt number
        // shaped like MK-RCPT-00012, and the test then waits for that number on screen.
        val receipt = BackendStub.confirmPayment()
        tap("Check again"); waitFor("Payment confirmed"); waitFor(receipt)
        tap("View receipt")
        val opened = { shadowOf(rule.activity).peekNextStartedActivity() }
        rule.until("receipt opened") { opened()?.action == Intent.ACTION_VIEW }
        assertTrue(opened().dataString!!.startsWith(TestSupport.apiRoot.substringBefore("/hcgi") + "/pages/"))
    }
}
