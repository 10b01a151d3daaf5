package com.evdeza.misskarnataka.data.model

/** Body of auth/request-otp: the address the one-time code is mailed to. */
data class OtpRequest(val email: String)
