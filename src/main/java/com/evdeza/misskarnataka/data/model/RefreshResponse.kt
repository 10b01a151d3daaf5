/*
 * Wraps RefreshData with a success flag, message and error; success defaults to false.
 */
package com.evdeza.misskarnataka.data.model

data class RefreshResponse(
    val success: Boolean = false,
    val data: RefreshData? = null,
    val message: String? = null,
    val error: String? = null
)
