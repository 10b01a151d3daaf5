package com.evdeza.misskarnataka.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import com.evdeza.misskarnataka.data.model.ApplicationUiState

/**
 * Animates back to the top of the screen when there are validation
 * errors.
 */
private suspend fun scrollToFirstError(
    state: ScrollState,
    uiState: State<ApplicationUiState>,
) {
    // Only scrolls when errors exist, so a valid form keeps its position; the call suspends until
    // the animation ends or is cancelled.
    if (uiState.value.validationErrors.isNotEmpty()) {
        state.animateScrollTo(0)
    }
}
