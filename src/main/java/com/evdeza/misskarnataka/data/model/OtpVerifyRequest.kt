/*
 * Request body pairing an otpId with its OTP value for verification.
 */
package com.evdeza.misskarnataka.data.model

data class OtpVerifyRequest(val otpId: String, val otp: String)
