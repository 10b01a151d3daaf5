/*
 * Turns a content Uri picked by the user into an OkHttp multipart part, reporting failures as a
 * Result.Error message instead of throwing. Each public entry point reads the MIME type from the
 * ContentResolver and picks a path. Images are decoded, scaled and re-encoded to JPEG in memory.
 * PDFs and videos are streamed into a uniquely named file in cacheDir. Each success returns a part
 * backed by a cache file, and nothing here removes those files after the upload.
 */
package com.evdeza.misskarnataka.util

import android.content.Context
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Converts user-picked documents/photos/videos into a [MultipartBody.Part] by copying the bytes
 * to the app cache first.
 *
 * Photos (JPG/PNG/WEBP) are decoded and recompressed (downscaled to ~1600px, JPEG from 90%
 * quality downwards) so the upload is small. PDFs are passed through untouched (capped at 5 MB,
 * or 10 MB for attachments).
 */
object FileUtils {

    private const val MAX_BYTES = 5 * 1024 * 1024   // hard cap for an image after compression
    private const val MAX_ATTACHMENT_BYTES = 10 * 1024 * 1024 // PDFs attached via prepareAttachmentPart
    private const val MAX_DIMENSION = 1600           // longest side, px
    /**
     * Compression aims for this size, while MAX_BYTES is the cap actually enforced, so a JPEG
     * between 4 and 5 MB is still accepted.
     */
    private const val TARGET_BYTES = 4 * 1024 * 1024

    /**
     * Callers branch on Ok or Error, and Error always carries a message fit to show to the user.
     */
    sealed class Result {
        data class Ok(val part: MultipartBody.Part) : Result()
        data class Error(val message: String) : Result()
    }

    /** Build a multipart part from a picked image/PDF Uri. */
    fun prepareFilePart(context: Context, partName: String, uri: Uri): Result {
        return try {
            // A missing type becomes octet-stream, which matches no branch below and so ends as
            // the unsupported-type error.
            val mime = context.contentResolver.getType(uri)?.lowercase()
                ?: "application/octet-stream"

            when (mime) {
                "image/jpeg", "image/png", "image/webp" ->
                    prepareImage(context, partName, uri)
                "application/pdf" ->
                    preparePdf(context, partName, uri, MAX_BYTES)
                else ->
                    Result.Error("Unsupported file type. Use a JPG, PNG, WEBP image or a PDF.")
            }
        } catch (e: SecurityException) {
            // This catch comes before the general Exception catch so that a revoked Uri permission
            // gets its own message.
            Result.Error("Couldn't access that file. Please pick it again.")
        } catch (e: Exception) {
            Result.Error("Couldn't read the selected file (${e.message ?: "unknown error"}).")
        }
    }

    // Upper limit for intro videos (60 MB).
    private const val MAX_VIDEO_BYTES = 60L * 1024 * 1024

    /**
     * Copy the picked video into the app cache and build an `intro_video` part from it.
     * Size-checks the copied file before uploading.
     */
    fun prepareVideoPart(context: Context, uri: Uri): Result {
        return try {
            // Unlike the other entry points this one does not lowercase the type, and an unknown
            // type is assumed to be MP4 rather than rejected.
            val mime = context.contentResolver.getType(uri) ?: "video/mp4"
            val allowed = listOf("video/mp4", "video/quicktime", "video/webm",
                                 "video/3gpp", "video/x-matroska")
            // Any type starting with "video/" passes, so the allowed list matters only for
            // choosing the media type at upload.
            if (mime !in allowed && !mime.startsWith("video/")) {
                return Result.Error("Unsupported video type. Please use an MP4 recorded on your phone.")
            }
            val displayName = safeName(context, uri, "intro_video.mp4")
            // The nanoTime prefix keeps repeated picks of the same file from overwriting each
            // other in the cache.
            val out = File(context.cacheDir, "intro_video_${System.nanoTime()}_$displayName")
            // The whole stream is copied before the size check, so an oversized video briefly
            // takes up its full size in the cache.
            context.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            } ?: return Result.Error("Couldn't open the video. Please pick it again.")

            // Files that are too large or empty are deleted at once, so only accepted videos stay
            // in the cache.
            if (out.length() > MAX_VIDEO_BYTES) {
                out.delete()
                return Result.Error(
                    "Video is larger than 60 MB. Record a shorter clip (about 1 minute) and try again."
                )
            }
            if (out.length() == 0L) {
                out.delete()
                return Result.Error("That video looks empty. Please record or pick it again.")
            }
            // A type such as "video/avi" passed the check above but is sent labelled as video/mp4.
            val body = out.asRequestBody((if (mime in allowed) mime else "video/mp4").toMediaTypeOrNull())
            Result.Ok(MultipartBody.Part.createFormData("intro_video", displayName, body))
        } catch (e: SecurityException) {
            Result.Error("Couldn't access that video. Please pick it again.")
        } catch (e: Exception) {
            Result.Error("Couldn't read the selected video (${e.message ?: "unknown error"}).")
        }
    }

    /**
     * Build an attachment part. Supports photos (compressed
     * like [prepareFilePart]) and PDFs up to 10 MB.
     */
    fun prepareAttachmentPart(context: Context, uri: Uri): Result {
        return try {
            // A null type falls to the else branch here rather than being defaulted.
            val mime = context.contentResolver.getType(uri)?.lowercase()
            when (mime) {
                "image/jpeg", "image/png", "image/webp" ->
                    prepareImage(context, "attachment", uri)
                "application/pdf" ->
                    preparePdf(context, "attachment", uri, MAX_ATTACHMENT_BYTES)
                else ->
                    Result.Error("Unsupported attachment. Use JPG, PNG, WEBP or PDF (up to 10 MB).")
            }
        } catch (e: SecurityException) {
            Result.Error("Couldn't access that attachment. Please pick it again.")
        } catch (e: Exception) {
            Result.Error("Couldn't read the selected attachment (${e.message ?: "unknown error"}).")
        }
    }

    /** Best-effort (name, sizeBytes) for an attachment preview. */
    fun describe(context: Context, uri: Uri): Pair<String, Long> {
        val name = safeName(context, uri, "attachment")
        // A size of 0 means unknown, since it stays 0 when the descriptor cannot be opened or
        // reports a negative length.
        var size = 0L
        try {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                if (afd.length >= 0) size = afd.length
            }
        } catch (e: Exception) {
            // Size stays unknown (0).
        }
        return name to size
    }

    private fun prepareImage(context: Context, partName: String, uri: Uri): Result {
        // This is null either when the stream cannot be opened or when decodeStream cannot decode
        // the bytes, and both cases give the same error.
        val bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it)
        } ?: return Result.Error("Couldn't open the image. Please pick another.")

        // Downscale the long edge to MAX_DIMENSION before compressing.
        val scaled = downscale(bitmap)
        // The original is recycled only when downscale made a new bitmap, because scaled is the
        // same object when no scaling was needed.
        if (scaled != bitmap) bitmap.recycle()

        // Compress to JPEG, lowering quality until we reach the size target.
        var quality = 90
        var bytes: ByteArray
        // The loop tries qualities 90, 80, 70, 60, 50 and 40, so at most six passes. For example,
        // a 4.5 MB result at 90 is retried at 80 and stops once it fits under TARGET_BYTES.
        do {
            val bos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos)
            bytes = bos.toByteArray()
            quality -= 10
        } while (bytes.size > TARGET_BYTES && quality >= 40)

        // The bitmap is freed before the size check, so it is released on both the error path and
        // the success path.
        scaled.recycle()

        if (bytes.size > MAX_BYTES) {
            return Result.Error(
                "Image is too large even after compression. Please choose a smaller photo."
            )
        }

        // The uploaded filename is always "<partName>.jpg" whatever the source was called, and
        // only the cache file gets a unique name.
        val outFile = File(context.cacheDir, "${partName}_${System.nanoTime()}.jpg")
        FileOutputStream(outFile).use { it.write(bytes) }

        val body = outFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        return Result.Ok(MultipartBody.Part.createFormData(partName, "$partName.jpg", body))
    }

    private fun preparePdf(context: Context, partName: String, uri: Uri, maxBytes: Int): Result {
        val displayName = safeName(context, uri, "$partName.pdf")
        // The cleaned display name is used in the cache path and also as the upload filename
        // below.
        val out = File(context.cacheDir, "${partName}_${System.nanoTime()}_$displayName")
        context.contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { output -> input.copyTo(output) }
        } ?: return Result.Error("Couldn't open the document. Please pick another.")

        if (out.length() > maxBytes) {
            out.delete()
            // Integer division gives 5 or 10 for the two limits in use.
            val mb = maxBytes / (1024 * 1024)
            return Result.Error("Document is larger than $mb MB. Please upload a smaller file.")
        }

        val body = out.asRequestBody("application/pdf".toMediaTypeOrNull())
        return Result.Ok(MultipartBody.Part.createFormData(partName, displayName, body))
    }

    private fun downscale(src: Bitmap): Bitmap {
        val longest = maxOf(src.width, src.height)
        // An image whose long side is at most 1600 px is returned as the same object, which
        // prepareImage relies on.
        if (longest <= MAX_DIMENSION) return src
        // A 4000x3000 photo gives a ratio of 0.4, so it becomes 1600x1200. coerceAtLeast keeps a
        // very thin image at least 1 px wide.
        val ratio = MAX_DIMENSION.toFloat() / longest
        val w = (src.width * ratio).toInt().coerceAtLeast(1)
        val h = (src.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    /** Best-effort display name, reduced to safe characters and at most 80 chars. */
    private fun safeName(context: Context, uri: Uri, fallback: String): String {
        val raw = try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) cursor.getString(idx) else null
                } else null
            }
        } catch (e: Exception) {
            null
        } ?: fallback
        // Each character outside letters, digits, dot, underscore and dash becomes an underscore,
        // so "My CV (1).pdf" becomes "My_CV__1_.pdf". This keeps path separators out of the cache
        // filename.
        return raw.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
    }
}
