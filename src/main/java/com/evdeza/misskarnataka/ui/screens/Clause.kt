package com.evdeza.misskarnataka.ui.screens

/** A clause: a title with optional intro, items, sub-items and closing lines. */
private data class Clause(
    val n: String,
    val title: String,
    val intro: String? = null,
    val items: List<String> = emptyList(),
    val subLead: String? = null,
    val subItems: List<String> = emptyList(),
    val after: List<String> = emptyList(),
)
