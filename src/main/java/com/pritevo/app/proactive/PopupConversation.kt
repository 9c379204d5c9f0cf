package com.pritevo.app.proactive

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pritevo.app.companion.CompanionMessage

/**
 * The dialogue shown in the popup for the current question.
 *
 * Cleared at each question's start so the last conversation never carries
 * across to the next one.
 */
object PopupConversation {
    /** Beyond this many lines, the oldest lines fall off. */
    const val MAX_LINES = 30

    val lines = mutableStateListOf<CompanionMessage>()

    /** A new question opened: the conversation starts empty. */
    fun start() { lines.clear() }

    fun narea(text: String) = add(fromUser = false, text)
    fun host(text: String) = add(fromUser = true, text)

    private fun add(fromUser: Boolean, text: String) {
        // Whitespace-only text is dropped, and lines are stored trimmed, so the repeat check
        // compares trimmed text.
        val clean = text.trim()
        if (clean.isEmpty()) return
        // Skip an exact repeat of the previous line from the same speaker.
        val last = lines.lastOrNull()
        // Only the immediately preceding line is compared. An earlier duplicate is still added.
        if (last != null && last.fromUser == fromUser && last.text == clean) return
        lines.add(CompanionMessage(fromUser, clean))
        // The 31st line pushes out the first, keeping the newest 30.
        while (lines.size > MAX_LINES) lines.removeAt(0)
    }
}
