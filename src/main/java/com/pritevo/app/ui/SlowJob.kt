/*
 * After 25 seconds, if a reply is still pending and no rephrase was spoken, adds a still-working
 * message.
 */
package com.pritevo.app.ui

import com.pritevo.app.R
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun CompanionViewModel.slowJob(rephraseSpoken: Ref.BooleanRef) {
    delay(25_000)
    if (thinking && !rephraseSpoken.element) {
        messages.add(ChatMessage(fromUser = false, text = str(R.string.companion_still_working)))
    }
}
