/*
 * Holds a payment record parsed from JSON with Gson; annotated fields map snake_case keys, while
 * amount, currency and mode match their own names.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys absent from the JSON leave nulls and false receipt and
 * payment flags.
 */
data class PaymentStatus(
    @SerializedName("payment_status") val paymentStatus: String? = null,
    val amount: Int? = null,
    val currency: String? = null,
    @SerializedName("payment_url") val paymentUrl: String? = null,
    @SerializedName("paid_at") val paidAt: String? = null,
    @SerializedName("receipt_available") val receiptAvailable: Boolean = false,
    @SerializedName("receipt_number") val receiptNumber: String? = null,
    @SerializedName("receipt_sent_at") val receiptSentAt: String? = null,
    @SerializedName("payments_enabled") val paymentsEnabled: Boolean = false,
    val mode: String? = null,
    @SerializedName("support_email") val supportEmail: String? = null,
    @SerializedName("support_whatsapp") val supportWhatsapp: String? = null
)
