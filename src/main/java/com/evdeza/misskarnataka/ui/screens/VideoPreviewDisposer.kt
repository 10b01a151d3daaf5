/*
 * Stops playback of the held VideoView when the Compose effect returning this result is disposed.
 */
package com.evdeza.misskarnataka.ui.screens

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class VideoPreviewDisposer(
    private val videoView: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // When the state holds null, nothing is stopped.
        videoView.value?.stopPlayback()
    }
}
