/*
 * Carries a receipt's URL and number, read from snake_case JSON keys through Gson.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class ReceiptLink(
    @SerializedName("receipt_url") val receiptUrl: String? = null,
    @SerializedName("receipt_number") val receiptNumber: String? = null
)
