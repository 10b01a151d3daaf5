/*
 * Wraps a PaymentStatus payload with a success flag and optional message.
 */
package com.evdeza.misskarnataka.data.model

data class PaymentStatusResponse(
    val success: Boolean = false,
    val data: PaymentStatus? = null,
    val message: String? = null
)
