/*
 * Wraps a notification list with a success flag, defaulting to false and null.
 */
package com.evdeza.misskarnataka.data.model

data class NotificationsResponse(
    val success: Boolean = false,
    val data: List<NotificationItem>? = null
)
