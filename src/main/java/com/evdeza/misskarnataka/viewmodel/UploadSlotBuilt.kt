package com.evdeza.misskarnataka.viewmodel

import android.content.Context
import android.net.Uri

import com.evdeza.misskarnataka.util.FileUtils

// Builds the upload part for a single named slot.
internal fun buildUploadSlot(
    context: Context,
    slot: String,
    uri: Uri,
): FileUtils.Result = FileUtils.prepareFilePart(context, slot, uri)
