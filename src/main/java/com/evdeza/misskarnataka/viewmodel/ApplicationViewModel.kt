package com.evdeza.misskarnataka.viewmodel

// Wizard step numbers
const val STEP_PERSONAL = 1
const val STEP_CONTACT = 2
const val STEP_PROFILE = 3
const val STEP_EDUCATION = 4
const val STEP_ABOUT = 5
const val STEP_MEDIA = 6
const val STEP_REVIEW = 7
const val TOTAL_STEPS = 7

/**
 * Titles are indexed by step number minus one, so STEP_PERSONAL maps to index 0.
 */
val StepTitles = listOf("Personal", "Contact", "Profile", "Education", "About you", "Media", "Review")
