/*
 * Holds a contestant account as parsed by Gson, with an optional nested application summary
 * supplying status and registration id.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class ContestantProfile(
    val id: String? = null,
    val email: String? = null,
    @SerializedName("name") val fullName: String? = null,
    val role: String? = null,
    val phone: String? = null,
    val application: ApplicationSummary? = null
){
    /**
     * Either a missing application or a null status reads as "PENDING".
     */
    val applicationStatus get() = application?.status ?: "PENDING"
    val regId get() =
        application?.registrationId ?: ""
}
