/*
 * Envelope for an OTP request reply; success defaults to false and the other fields to null.
 */
package com.evdeza.misskarnataka.data.model

data class RequestOtpResponse(
    val success: Boolean = false,
    val data:    RequestOtpData? = null,
    val message: String? = null,
    val error:   String? = null,
)
