/*
 * Response envelope pairing a success flag with optional audition data.
 */
package com.evdeza.misskarnataka.data.model

data class AuditionResponse(
    val success: Boolean = false,
    val data: AuditionData? = null
)
