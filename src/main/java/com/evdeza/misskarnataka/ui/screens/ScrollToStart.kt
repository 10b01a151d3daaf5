package com.evdeza.misskarnataka.ui.screens

import androidx.compose.foundation.ScrollState

/** Scrolls back to the top of the screen. */
private suspend fun scrollToStart(state: ScrollState) {
    // Jumps instantly with no animation; offset 0 is the top of the content.
    state.scrollTo(0)
}
