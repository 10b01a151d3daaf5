/*
 * Wraps the two email OTP calls: each builds its request body and passes it to ApiService without
 * a bearer token.
 */
package com.evdeza.misskarnataka.data.repository

import com.evdeza.misskarnataka.data.model.OtpRequest
import com.evdeza.misskarnataka.data.model.OtpVerifyRequest
import com.evdeza.misskarnataka.data.model.RequestOtpResponse
import com.evdeza.misskarnataka.data.model.VerifyOtpResponse
import com.evdeza.misskarnataka.data.network.ApiService
import retrofit2.Response

class AuthRepository(private val apiService: ApiService) {

    suspend fun requestOtp(email: String): Response<RequestOtpResponse> =
        apiService.requestOtp(OtpRequest(email = email))

    /**
     * The Response is returned unchanged, so callers must check isSuccessful and the body
     * themselves.
     */
    suspend fun verifyOtp(otpId: String, otp: String): Response<VerifyOtpResponse> =
        apiService.verifyOtp(OtpVerifyRequest(otpId = otpId, otp = otp))
}
