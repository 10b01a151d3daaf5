/*
 * Holds one banner's text, image and link; Gson maps the cta_label and link_url keys, and every
 * field may be null.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class BannerItem(
    val id: String? = null,
    val kicker: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    @SerializedName("cta_label") val ctaLabel: String? = null,
    @SerializedName("link_url") val linkUrl: String? = null,
    val image: String? = null,
)
