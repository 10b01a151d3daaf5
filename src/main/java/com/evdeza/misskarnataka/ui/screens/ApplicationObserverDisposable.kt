package com.evdeza.misskarnataka.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the lifecycle observer when the composable leaves the
 * screen.
 */
private class ApplicationObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal the lifecycle keeps holding the observer, which then outlives the
        // composable and keeps receiving events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
