/*
 * Holds one audition batch's name, schedule, venue and status as optional text; Gson maps JSON
 * venue_address to venueAddress.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class AuditionBatch(
    val name: String? = null,
    val date: String? = null,
    val time: String? = null,
    val venue: String? = null,
    @SerializedName("venue_address") val venueAddress: String? = null,
    val status: String? = null
)
