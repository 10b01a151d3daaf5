package com.evdeza.misskarnataka.data.model

/** Delivery state of an outbound message. */
enum class SendState { SENDING, SENT, FAILED }
