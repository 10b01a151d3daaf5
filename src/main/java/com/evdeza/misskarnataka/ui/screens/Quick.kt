package com.evdeza.misskarnataka.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One quick link to a route; badge defaults to zero when omitted.
 */
private data class Quick(val icon: ImageVector, val label: String, val route: String, val badge: Int = 0)
