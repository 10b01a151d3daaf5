package com.evdeza.misskarnataka.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** A document slot with its part, title, examples and icon. */
private data class DocSlot(
    val part: String,
    val title: String,
    val examples: String,
    val icon: ImageVector,
)
