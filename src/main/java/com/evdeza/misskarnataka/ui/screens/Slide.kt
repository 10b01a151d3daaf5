package com.evdeza.misskarnataka.ui.screens

/** One slide: an image resource with its kicker and title. */
private data class Slide(val res: Int, val kicker: String, val title: String)
