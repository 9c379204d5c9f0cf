/*
 * Waits 12 seconds and, if a reply is still pending, adds, saves and speaks a stalling rephrase of
 * the user's text.
 */
package com.pritevo.app.ui

import com.pritevo.app.util.looksLikeYesNoReply
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun CompanionViewModel.rephraseIfStalled(trimmed: String, rephraseSpoken: Ref.BooleanRef) {
    delay(12_000)
    if (thinking) {
        // Yes/no replies never get the "still thinking" stall rephrase.
        if (looksLikeYesNoReply(trimmed)) return@rephraseIfStalled
        val rephrase = rephraseForStalling(trimmed)
        messages.add(ChatMessage(fromUser = false, text = rephrase))
        saveMessages()
        // slowJob reads this flag and then skips its own still-working message.
        rephraseSpoken.element = true
        thinking = false
        speakPipelined(rephrase)
        thinking = true
    }
}
