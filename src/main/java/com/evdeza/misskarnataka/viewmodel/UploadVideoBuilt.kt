package com.evdeza.misskarnataka.viewmodel

import android.content.Context
import android.net.Uri

import com.evdeza.misskarnataka.util.FileUtils

// Builds the upload part for the video.
internal fun buildUploadVideo(
    context: Context,
    videoUri: Uri,
): FileUtils.Result = FileUtils.prepareVideoPart(context, videoUri)
