/*
 * Models one notification whose fields may arrive under different key spellings; computed
 * properties merge each pair into one value.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class NotificationItem(
    val id: String? = null,
    val title: String? = null,
    val body: String? = null,
    val message: String? = null,
    val type: String? = null,
    val created: String? = null,
    @SerializedName("created_at") val createdAtSnake: String? = null,
    @SerializedName("is_read") val isReadSnake: Boolean = false,
    @SerializedName("isRead") val isReadCamel: Boolean = false
) {
    val text get() = body ?: message ?: ""
    /**
     * When both timestamps are present, created wins over created_at.
     */
    val createdAt get() = created ?: createdAtSnake
    /**
     * Counts as read when either spelling of the flag is true.
     */
    val isRead get() = isReadSnake || isReadCamel
}
