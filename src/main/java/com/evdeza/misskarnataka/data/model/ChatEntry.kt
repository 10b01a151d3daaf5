package com.evdeza.misskarnataka.data.model

/** One row in the conversation list. */
data class ChatEntry(
    val localId: Long,
    val message: SupportMessage,
    val state: SendState = SendState.SENT,
    val pendingAttachment: String? = null,
    val pendingAttachmentName: String? = null,
    val error: String? = null,
)
