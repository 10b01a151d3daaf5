/*
 * Short record of one application; every property is nullable and stays null when its key is
 * absent from the response.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class ApplicationSummary(
    val id: String? = null,
    @SerializedName("registration_id")
    val registrationId: String? = null,
    val status: String? = null,
    @SerializedName("payment_status")
    val paymentStatus: String? = null
)
