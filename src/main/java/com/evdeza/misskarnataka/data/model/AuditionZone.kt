/*
 * Describes one city's audition zone, read by Gson with snake_case JSON keys mapped to properties,
 * plus two derived display values.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class AuditionZone(
    val city: String = "",
    val zone: String? = null,
    val prefix: String? = null,
    val active: Boolean = true,
    @SerializedName("registration_open") val registrationOpen: Boolean = true,
    val venue: String? = null,
    @SerializedName("venue_address") val venueAddress: String? = null,
    @SerializedName("maps_url") val mapsUrl: String? = null,
    @SerializedName("audition_date") val auditionDate: String? = null,
    @SerializedName("reporting_time") val reportingTime: String? = null,
    val contact: String? = null,
    val instructions: String? = null,
) {
    /**
     * A null or blank zone gives "Audition zone"; zone "North" gives "North Zone".
     */
    val zoneLabel: String
        get() = zone?.takeIf { it.isNotBlank() }?.let { "$it Zone" } ?: "Audition zone"

    /**
     * A non-blank venue or a non-blank date alone is enough to make this true.
     */
    val hasSchedule: Boolean
        get() = !venue.isNullOrBlank() || !auditionDate.isNullOrBlank()
}
