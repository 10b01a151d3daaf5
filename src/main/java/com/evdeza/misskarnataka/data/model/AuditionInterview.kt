/*
 * Optional date, time and venue text for an audition interview.
 */
package com.evdeza.misskarnataka.data.model

data class AuditionInterview(
    val date: String? = null,
    val time: String? = null,
    val venue: String? = null
)
