package com.evdeza.misskarnataka.data.network

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Global auth-session event bus, signalling that the current session has expired.
 */
object AuthEvents {

    // A single buffer slot: tryEmit drops further events while one is still pending.
    private val _sessionExpired = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1
    )

    /** Emits whenever the current session is reported as no longer valid. */
    val sessionExpired: SharedFlow<Unit> = _sessionExpired

    /**
     * Non-suspending and never blocks; with no collector and a full buffer, the signal is dropped.
     */
    fun notifySessionExpired() {
        _sessionExpired.tryEmit(Unit)
    }
}
