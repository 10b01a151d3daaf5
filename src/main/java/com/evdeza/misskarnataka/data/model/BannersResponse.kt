/*
 * Wraps a banner list with a success flag; the list may be null.
 */
package com.evdeza.misskarnataka.data.model

data class BannersResponse(
    val success: Boolean = false,
    val data: List<BannerItem>? = null,
)
