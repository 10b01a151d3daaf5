package com.evdeza.misskarnataka.data.model

/** Response carrying the admin ⇄ contestant support thread. */
data class SupportMessagesResponse(
    val success: Boolean = false,
    val data: SupportThread? = null,
    val message: String? = null,
)
