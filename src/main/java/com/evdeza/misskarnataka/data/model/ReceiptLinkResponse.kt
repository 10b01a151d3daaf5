/*
 * Wraps a ReceiptLink payload with a success flag and optional message.
 */
package com.evdeza.misskarnataka.data.model

data class ReceiptLinkResponse(
    val success: Boolean = false,
    val data: ReceiptLink? = null,
    val message: String? = null
)
