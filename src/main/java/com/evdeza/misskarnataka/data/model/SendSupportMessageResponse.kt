package com.evdeza.misskarnataka.data.model

/** Response to sending a support message, carrying the stored message. */
data class SendSupportMessageResponse(
    val success: Boolean = false,
    val data: SupportMessage? = null,
    val message: String? = null,
)
