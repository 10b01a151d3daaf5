/*
 * Envelope for OTP verification with a success flag, a nullable payload, and message and error
 * text.
 */
package com.evdeza.misskarnataka.data.model

data class VerifyOtpResponse(
    val success: Boolean = false,
    val data: VerifyOtpData? = null,
    val message: String? = null,
    val error: String? = null
)
