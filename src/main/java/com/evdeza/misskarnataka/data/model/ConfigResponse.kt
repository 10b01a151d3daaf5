/*
 * Pairs a success flag, false by default, with an optional AppConfig payload.
 */
package com.evdeza.misskarnataka.data.model

data class ConfigResponse(
    val success: Boolean = false,
    val data: AppConfig? = null,
)
