package com.evdeza.misskarnataka.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One prep article: a header (kicker, title, icon, intro) and the
 * sections of guidance beneath it.
 */
data class PrepTopic(
    val key: String,
    val title: String,
    val kicker: String,
    val icon: ImageVector,
    val intro: String,
    val sections: List<PrepSection>,
)
