package com.evdeza.misskarnataka.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One programme entry: an icon, a title and its copy text.
 */
private data class Programme(val icon: ImageVector, val title: String, val copy: String)
