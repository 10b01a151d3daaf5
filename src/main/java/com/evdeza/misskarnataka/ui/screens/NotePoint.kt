package com.evdeza.misskarnataka.ui.screens

/** A single note point, optionally marked as a warning. */
data class NotePoint(
    val text: String,
    val warning: Boolean = false,
)
