package com.evdeza.misskarnataka.ui.screens

/** One titled block of guidance — a heading plus its points. */
data class PrepSection(
    val heading: String,
    val points: List<String>,
)
