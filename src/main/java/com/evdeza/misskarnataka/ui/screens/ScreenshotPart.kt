package com.evdeza.misskarnataka.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads the chosen payment screenshot into a multipart part for the multipart
 * submit. Throws if the URI can't be read rather than submit without a
 * required screenshot.
 */
private suspend fun screenshotPart(
    context: Context,
    uri: Uri,
    shotName: MutableState<String?>,
): MultipartBody.Part {
    // A null stream also throws, so no part is built without image bytes; use closes the stream
    // even when reading fails.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalStateException("unreadable")
    // Falls back to JPEG when the provider reports no MIME type.
    val type = context.contentResolver.getType(uri) ?: "image/jpeg"
    val name = shotName.value ?: "payment-screenshot.jpg"
    return MultipartBody.Part.createFormData(
        "screenshot", name, bytes.toRequestBody(type.toMediaTypeOrNull()),
    )
}
