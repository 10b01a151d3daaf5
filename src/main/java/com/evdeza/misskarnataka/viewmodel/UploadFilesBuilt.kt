package com.evdeza.misskarnataka.viewmodel

import android.content.Context
import android.net.Uri

import com.evdeza.misskarnataka.util.FileUtils

// Builds one part per (uri, name) pair; entries without a uri yield null.
internal fun buildUploadFiles(
    parts: List<Pair<Uri?, String>>,
    context: Context,
): List<FileUtils.Result?> = parts.map { (uri, name) ->
    uri?.let { FileUtils.prepareFilePart(context, name, it) }
}
