/*
 * Holds app settings parsed by Gson, with SerializedName mapping snake_case JSON keys onto the
 * properties. Because every parameter has a default, Kotlin generates a no-argument constructor,
 * so keys missing from the JSON keep these values: an 18–24 age band, no fee and payments off.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class AppConfig(
    @SerializedName("min_age")
    val minAge: Int = 18,
    @SerializedName("max_age")
    val maxAge: Int = 24,
    @SerializedName("registration_fee")
    val registrationFee: Int = 0,
    val season: String? = null,
    @SerializedName("payments_enabled")
    val paymentsEnabled: Boolean = false,
    @SerializedName("payment_mode")
    val paymentMode: String? = null,
    @SerializedName("registration_open")
    val registrationOpen: Boolean? = null,

    // --- Legal / compliance ---
    @SerializedName("terms_version")
    val termsVersion: String? = null,
    @SerializedName("terms_effective_date")
    val termsEffectiveDate: String? = null,
    @SerializedName("privacy_url")
    val privacyUrl: String? = null,
    @SerializedName("eligibility_notice")
    val eligibilityNotice: String? = null,
    @SerializedName("support_email")
    val supportEmail: String? = null,
    @SerializedName("support_whatsapp")
    val supportWhatsapp: String? = null,

    // --- Version info ---
    @SerializedName("api_version")
    val apiVersion: String? = null,
    val platform: String? = null
) {
    /**
     * Joins the bounds with an en dash, so the defaults give "18–24", and it does not check that
     * min is below max.
     */
    fun getAgeBand(): String {
        return "$minAge–$maxAge"
    }
}
