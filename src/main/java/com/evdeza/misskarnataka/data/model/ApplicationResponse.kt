/*
 * Submission reply carrying a success flag, optional message or error text, a payload and a
 * per-field string map.
 */
package com.evdeza.misskarnataka.data.model

data class ApplicationResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val data: ApplicationData? = null,
    val fields: Map<String, String>? = null
)
