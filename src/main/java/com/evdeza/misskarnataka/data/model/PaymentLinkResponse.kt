/*
 * Envelope around a payment link with a success flag and optional message.
 */
package com.evdeza.misskarnataka.data.model

data class PaymentLinkResponse(
    val success: Boolean = false,
    val data: PaymentLink? = null,
    val message: String? = null
)
