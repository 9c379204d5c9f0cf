package com.pritevo.app.ui

/**
 * Rolling window of *conversation*: the current conversation are the
 * messages after the last conversation break — a pause of [CONVERSATION_GAP_MS]
 * (15 min) between two consecutive messages.
 */
const val CONVERSATION_GAP_MS = 15 * 60 * 1000L

/**
 * Suffix of [messages] starting at the last conversation break, or all
 * [messages] when there is no break.
 */
fun sinceLastConversationBreak(
    messages: List<ChatMessage>,
    gapMs: Long = CONVERSATION_GAP_MS,
): List<ChatMessage> {
    if (messages.size < 2) return messages
    for (i in messages.size - 1 downTo 1) {
        if (messages[i].at - messages[i - 1].at >= gapMs) return messages.subList(i, messages.size)
    }
    return messages
}
