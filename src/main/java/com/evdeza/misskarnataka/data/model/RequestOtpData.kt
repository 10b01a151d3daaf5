/*
 * Payload of an OTP request reply: an OTP id and a message, each nullable.
 */
package com.evdeza.misskarnataka.data.model

data class RequestOtpData(
    val otpId:   String? = null,
    val message: String? = null,
)
