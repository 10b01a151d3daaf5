package com.evdeza.misskarnataka.data.model

/** Request body for sending a support message. */
data class SendSupportMessageRequest(
    val body: String,
)
