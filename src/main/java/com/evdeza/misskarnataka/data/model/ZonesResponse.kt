/*
 * Envelope for zones; success defaults to false and data to null when either is missing.
 */
package com.evdeza.misskarnataka.data.model

data class ZonesResponse(
    val success: Boolean = false,
    val data: ZonesData? = null
)
