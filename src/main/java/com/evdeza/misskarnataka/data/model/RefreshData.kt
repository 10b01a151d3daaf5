/*
 * Holds the token payload, which is null when the JSON omits it.
 */
package com.evdeza.misskarnataka.data.model

data class RefreshData(
    val token: String? = null
)
