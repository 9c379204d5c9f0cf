package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.voice.VoiceReminderService

object VoiceRepeatDelivery {
    /**
     * Only GOODNIGHT is spoken without a sound before it. Every other source rings the alarm tone
     * first.
     */
    fun deliver(
        context: Context,
        candidate: TriggerCandidate,
    ) {
        // GOODNIGHT is spoken straight away, without the alarm tone.
        VoiceReminderService.speak(
            context = context,
            text = candidate.spokenMessage,
            isAlarm = candidate.sourceType != TriggerSourceType.GOODNIGHT,
            skipChime = candidate.sourceType == TriggerSourceType.GOODNIGHT,
            alarmAudio = candidate.sourceType.usesAlarmAudio,
        )
    }
}
