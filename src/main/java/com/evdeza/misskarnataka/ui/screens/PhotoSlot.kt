/*
 * Immutable value grouping a photo slot's part, title, requirement text and icon; data-class
 * equality compares all four.
 */
package com.evdeza.misskarnataka.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class PhotoSlot(
    val part: String,
    val title: String,
    val requirement: String,
    val icon: ImageVector,
)
