package com.pritevo.app.proactive

import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.voice.VoiceReminderService
import kotlinx.coroutines.delay

/**
 * Spreekt een mededeling voor en wacht níet op een antwoord. Na twintig seconden sluit het
 * scherm, tenzij er intussen een antwoord wordt afgehandeld.
 *
 * Zonder [AskBudget]-claim wordt de mededeling niet uitgesproken maar nog wél getoond.
 * Het resultaat wordt vastgelegd in het [DeliveryJournal].
 */
internal suspend fun announceAndClose(
    activity: ProactiveOverlayActivity,
    trigger: TriggerCandidate,
    playChime: Boolean,
    resolving: MutableState<Boolean>,
) {
    // The budget is claimed even when playChime is false, so a silent call can still use it up.
    // The claim result, together with playChime, also picks the journal text.
    val mayStatus = AskBudget.claim(activity.applicationContext, trigger.id)
    if (playChime && mayStatus) {
        runCatching {
            VoiceReminderService.speak(
                context = activity.applicationContext,
                text = trigger.spokenMessage,
                skipChime = true,
                alarmAudio = trigger.sourceType.usesAlarmAudio,
            )
        }
    }
    runCatching {
        // A failure here is swallowed so that journalling and the close timer still run.
        NotificationManagerCompat.from(activity.applicationContext).cancel(trigger.id.hashCode())
    }
    runCatching {
        DeliveryJournal.record(
            activity.applicationContext,
            trigger.id,
            if (playChime && mayStatus) "mededeling getoond en uitgesproken" else "mededeling opnieuw getoond, niet herhaald",
        )
    }
    // If an answer is being handled after twenty seconds, the screen stays open so that handling
    // can finish.
    delay(OverlayAnnouncement.DWELL_AFTER_SPEECH_MS)
    if (!resolving.value) activity.finish()
}
