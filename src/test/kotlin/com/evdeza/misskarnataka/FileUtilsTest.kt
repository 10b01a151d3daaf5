package com.evdeza.misskarnataka

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.evdeza.misskarnataka.util.FileUtils
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random

/**
 * A file the user picked: [name] in the cache, as a content Uri of the app's FileProvider (type, name
 * and size from the provider). Its bytes are read through Robolectric's ShadowContentResolver: closing a
 * provider's ParcelFileDescriptor needs java.io opened to Robolectric on JDK 17.
 */
internal fun pickedFile(context: Context, name: String, bytes: ByteArray? = null, length: Long = 0): Uri {
    val file = File(context.cacheDir, "captures").apply { mkdirs() }.resolve(name)
    if (bytes != null) file.writeBytes(bytes) else RandomAccessFile(file, "rw").use { it.setLength(length) }
    // FileProvider caches each authority's roots statically, and every Robolectric test has its own cache dir.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file).also { uri ->
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    }
}

/** A photo-sized PNG of noise (no JPEG compresses it small), as a camera roll would hold. */
internal fun noisePng(width: Int, height: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val rnd = Random(7)
    bitmap.setPixels(IntArray(width * height) { rnd.nextInt() or (0xFF shl 24) }, 0, width, 0, 0, width, height)
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

/** FileUtils' limits: what a pick may be, and how big it may get. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileUtilsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val mb = 1024 * 1024

    @Test
    fun aLargePhotoIsRecompressedToAJpegUnderTheCap() {
        val png = noisePng(2400, 1800)
        assertTrue(png.size > 5 * mb)
        val part = (FileUtils.prepareFilePart(context, "photo", pickedFile(context, "IMG_0042.png", png)) as FileUtils.Result.Ok).part
        assertEquals("image/jpeg", part.body.contentType().toString())
        assertTrue(part.headers!!["Content-Disposition"]!!.contains("filename=\"photo.jpg\""))
        val sent = Buffer().also { part.body.writeTo(it) }.readByteArray()
        assertTrue(sent.size <= 5 * mb)
        val decoded = BitmapFactory.decodeByteArray(sent, 0, sent.size)
        assertEquals(1600 to 1200, decoded.width to decoded.height)
    }

    @Test
    fun oversizedDocumentsAndVideosAreRefused() {
        val pdf = "%PDF-1.4\n".toByteArray()
        assertTrue(FileUtils.prepareFilePart(context, "id_proof", pickedFile(context, "aadhaar.pdf", pdf)) is FileUtils.Result.Ok)
        assertEquals(FileUtils.Result.Error("Document is larger than 5 MB. Please upload a smaller file."),
            FileUtils.prepareFilePart(context, "id_proof", pickedFile(context, "scan.pdf", pdf + ByteArray(5 * mb))))
        assertEquals(FileUtils.Result.Error("Video is larger than 60 MB. Record a shorter clip (about 1 minute) and try again."),
            FileUtils.prepareVideoPart(context, pickedFile(context, "long.mp4", length = 61L * mb)))
    }

    @Test
    fun anUnsupportedTypeIsRefusedWithItsMessage() {
        assertEquals(FileUtils.Result.Error("Unsupported file type. Use a JPG, PNG, WEBP image or a PDF."),
            FileUtils.prepareFilePart(context, "age_proof", pickedFile(context, "certificate.docx", "PK".toByteArray())))
    }
}
