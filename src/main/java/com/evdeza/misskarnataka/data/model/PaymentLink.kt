/*
 * Gson-mapped payment link with full and short URLs, amount and currency, each one nullable.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class PaymentLink(
    @SerializedName("payment_url") val paymentUrl: String? = null,
    @SerializedName("short_url") val shortUrl: String? = null,
    val amount: Int? = null,
    val currency: String? = null
)
