package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

/** One message in the contestant ↔ admin support thread. */
data class SupportMessage(
    val id: String? = null,
    val body: String = "",
    @SerializedName("sender_type")   val senderType: String = "admin",  // 'admin' | 'contestant'
    @SerializedName("from_name")     val fromName: String? = null,
    @SerializedName("is_read")       val isRead: Boolean = false,
    @SerializedName("created_at")    val createdAt: String? = null,
    // Optional media attachment on this message.
    @SerializedName("attachment_name") val attachmentName: String? = null,
    @SerializedName("attachment_url")  val attachmentUrl: String? = null,
    @SerializedName("attachment_kind") val attachmentKind: String? = null,
) {
    /** True when the contestant sent this message. */
    val fromContestant: Boolean get() = senderType == "contestant"
}
