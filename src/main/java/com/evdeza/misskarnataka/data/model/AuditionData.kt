/*
 * Audition details: whether one is scheduled, plus an optional message, seat, batch and interview.
 */
package com.evdeza.misskarnataka.data.model

data class AuditionData(
    val scheduled: Boolean = false,
    val message: String? = null,
    val seat: String? = null,
    val batch: AuditionBatch? = null,
    val interview: AuditionInterview? = null
)
