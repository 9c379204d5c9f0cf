package com.pritevo.app.ui

/** One message in the chat thread. */
data class ChatMessage(
    val fromUser: Boolean,
    val text: String,
    val at: Long = System.currentTimeMillis(),
    val displayOnly: Boolean = false,
)
