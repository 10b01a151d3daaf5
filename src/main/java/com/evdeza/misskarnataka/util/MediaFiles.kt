package com.evdeza.misskarnataka.util

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/** Camera capture targets and facts about picked media. */
object MediaFiles {

    /**
     * Either field is 0 when it can't be read.
     */
    data class VideoInfo(val bytes: Long, val durationMs: Long)

    /** A fresh file in the cache, shared with the camera through the manifest's FileProvider. */
    fun newCaptureUri(context: Context, extension: String = "jpg"): Uri {
        /**
         * mkdirs does nothing when the folder already exists. getUriForFile throws unless the
         * provider's paths cover cache/captures.
         */
        val dir = File(context.cacheDir, "captures").apply { mkdirs() }
        /**
         * The millisecond stamp keeps names apart between captures. The file isn't created here;
         * the camera writes it.
         */
        val file = File(dir, "capture_${System.currentTimeMillis()}.$extension")
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** Size and length of a video; 0 for what can't be read. */
    fun videoInfo(context: Context, uri: Uri): VideoInfo {
        // The size is describe's second value. A failure or a negative size becomes 0.
        val bytes = runCatching { FileUtils.describe(context, uri).second }.getOrDefault(0L).coerceAtLeast(0L)
        val duration = runCatching {
            MediaMetadataRetriever().run {
                try {
                    // setDataSource throws on media it can't open; runCatching turns that into a
                    // duration of 0.
                    setDataSource(context, uri)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                } finally {
                    // Releasing in finally frees the retriever even when reading fails.
                    release()
                }
            }
        }.getOrDefault(0L)
        return VideoInfo(bytes, duration)
    }

    /** "1:05" for 65 s; "" when unknown. */
    fun formatDuration(ms: Long): String {
        if (ms <= 0) return ""
        val s = ms / 1000
        // 65_000 ms gives s = 65, so "1:05"; leftover milliseconds are dropped.
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    /** "12.4 MB", "640 KB"; "" when unknown. */
    fun formatSize(bytes: Long): String = when {
        bytes <= 0 -> ""
        // 12_998_000 / 1_048_576 gives "12.4 MB". Below 1 MiB the size rounds up to whole KB: 1
        // byte gives "1 KB", and 655_360 gives "640 KB".
        bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        else -> "${(bytes + 1023) / 1024} KB"
    }
}

/** Saves an image into the gallery (Pictures/MissKarnataka) through MediaStore; false on failure. */
fun saveImage(context: Context, bytes: ByteArray, name: String = "mk_${System.currentTimeMillis()}.png"): Boolean {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH exists only from API 29, so older devices get no subfolder.
        if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/MissKarnataka")
    }
    val resolver = context.contentResolver
    // A null insert means no row was made, so there is nothing to remove.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    return runCatching {
        // A null stream counts as a failure, just like a write error.
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("no stream")
        true
    }.getOrElse {
        // Removes the empty row, so a failed save leaves no blank entry in the gallery.
        resolver.delete(uri, null, null)
        false
    }
}
