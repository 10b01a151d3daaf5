/*
 * One support thread: its status (defaulting to open), a has_more flag read from the JSON key, and
 * its messages, which default to empty.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class SupportThread(
    val status: String = "open",
    @SerializedName("has_more") val hasMore: Boolean = false,
    val messages: List<SupportMessage> = emptyList(),
)
