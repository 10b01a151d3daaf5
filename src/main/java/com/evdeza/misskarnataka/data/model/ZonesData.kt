/*
 * Holds audition zones; the list is null, not empty, when the key is absent.
 */
package com.evdeza.misskarnataka.data.model

data class ZonesData(
    val zones: List<AuditionZone>? = null
)
