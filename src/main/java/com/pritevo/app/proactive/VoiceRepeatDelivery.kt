package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.voice.VoiceReminderService

object VoiceRepeatDelivery {
    /**
     * Only GOODNIGHT uses sleep mode and skips waiting for the TTS callback. Every other source
     * waits for the callback.
     */
    fun deliver(
        context: Context,
        candidate: TriggerCandidate,
    ) {
        // GOODNIGHT is spoken in sleep mode, without waiting for the TTS callback.
        VoiceReminderService.speak(
            context = context,
            message = candidate.spokenMessage,
            waitForTtsCallback = candidate.sourceType != TriggerSourceType.GOODNIGHT,
            sleepMode = candidate.sourceType == TriggerSourceType.GOODNIGHT,
            usesAlarmAudio = candidate.sourceType.usesAlarmAudio,
        )
    }
}
