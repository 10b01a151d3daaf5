/*
 * Payload of OTP verification holding a token and a user, each null when missing.
 */
package com.evdeza.misskarnataka.data.model

data class VerifyOtpData(
    val token: String? = null,
    val user: AuthUser? = null
)
