package com.evdeza.misskarnataka.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evdeza.misskarnataka.data.repository.AuthRepository

import kotlinx.coroutines.launch

import retrofit2.Response

/**
 * Exposes read-only Compose state for the email OTP login; writes go only through the private
 * mutable fields.
 */
class LoginViewModel(private val repository: AuthRepository) : ViewModel() {

    private val _isLoading = mutableStateOf(false)
    val isLoading: State<Boolean> = _isLoading

    private val _errorMessage = mutableStateOf<String?>(null)
    val errorMessage: State<String?> = _errorMessage

    private val _otpRequested = mutableStateOf(false)
    val otpRequested: State<Boolean> = _otpRequested

    // Id returned by the OTP request; it is passed back when verifying the code.
    private val _otpId = mutableStateOf<String?>(null)
    val otpId: State<String?> = _otpId

    /**
     * On success, stores the returned otpId and sets otpRequested. On failure, it sets
     * errorMessage and leaves the previous otpId unchanged.
     */
    fun requestOtp(email: String) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears any earlier error so the UI shows only the result of this attempt.
            _errorMessage.value = null
            try {
                val response = repository.requestOtp(email)
                val body = response.body()
                val newOtpId = body?.data?.otpId

                // Require success===true AND a non-blank otpId. Any other response
                // (e.g. 2xx but blank otpId) is treated as a failure.
                if (response.isSuccessful && body != null && body.success && !newOtpId.isNullOrBlank()) {
                    _otpId.value = newOtpId
                    _otpRequested.value = true
                } else {
                    _errorMessage.value = mapError(response, body?.message, "Failed to request OTP")
                }
            } catch (e: Exception) {
                _errorMessage.value = "Network error: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The token is handed to onSuccess instead of being stored here. Errors are reported through
     * errorMessage.
     */
    fun verifyOtp(otpId: String, otp: String, onSuccess: (token: String) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = repository.verifyOtp(otpId, otp)
                val body = response.body()
                val token = body?.data?.token

                // Require success===true AND a non-blank token. A 2xx lacking a token
                // is a failure.
                if (response.isSuccessful && body != null && body.success && !token.isNullOrBlank()) {
                    // onSuccess runs before the finally block, so isLoading is still true while
                    // the callback executes.
                    onSuccess(token)
                } else {
                    _errorMessage.value = mapError(response, body?.message, "Invalid OTP")
                }
            } catch (e: Exception) {
                _errorMessage.value = "Network error: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    // Picks the error text:
    //  1. the body's `message` field, if not blank;
    //  2. otherwise a `"message":"..."` value found in the raw error body;
    //  3. otherwise a friendly text for known HTTP status codes;
    //  4. otherwise the per-call default string.
    private fun mapError(
        response: Response<*>,
        bodyMessage: String?,
        fallback: String
    ): String {
        if (!bodyMessage.isNullOrBlank()) return bodyMessage
        // Blank body message — try to read the raw error body and extract a
        // "message":"..." substring.
        val rawText: String? = try {
            // Reading the error body can throw. A failed read falls through to the status-code
            // texts rather than breaking error reporting.
            response.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        val extracted = if (!rawText.isNullOrBlank()) {
            // Takes the first match only. The captured text ends at the next double quote, and an
            // empty value does not match.
            Regex("\"message\"\\s*:\\s*\"([^\"]+)\"").find(rawText)?.groupValues?.get(1)
        } else null
        if (extracted != null) return extracted
        return when (response.code()) {
            401 -> "Invalid or expired OTP"
            422 -> "Please enter a valid email address"
            429 -> "Too many attempts. Please try again later."
            else -> fallback
        }
    }
}
