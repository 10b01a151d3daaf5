/*
 * Wraps a ContestantProfile payload with a success flag, message and error.
 */
package com.evdeza.misskarnataka.data.model

data class ProfileResponse(
    val success: Boolean = false,
    val data: ContestantProfile? = null,
    val message: String? = null,
    val error: String? = null
)
