/*
 * Reply to an upload; data carries the flags and stays null when absent.
 */
package com.evdeza.misskarnataka.data.model

data class UploadResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val data: UploadFlags? = null
)
