package com.evdeza.misskarnataka.viewmodel

// Plain data class: collected eligibility answers for a deferred apply.
data class PendingApplyAnswers(
    val eligibilityAccepted: Boolean = false,
    val termsAccepted: Boolean = false,
    val auditionCity: String? = null,
)
