package com.evdeza.misskarnataka.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

// A bottom-navigation destination.
internal data class NavItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
