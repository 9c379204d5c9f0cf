/*
 * Builds the morning wake-up announcement as a pending, exact-timed trigger of priority P2.
 * candidateFor renders the words once through messageAt and uses them as both the spoken and the
 * visual message. messageAt reads the moment in the device's default time zone and hands hour,
 * minute and day-of-year to the Dutch or English wording.
 */
package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * The morning wake-up announcement as a [TriggerCandidate].
 */
object MorningWakeTriggerSource {

    fun candidateFor(hostName: String, scheduledAt: Long, lang: String = HostLanguage.current): TriggerCandidate {
        val message = messageAt(hostName, scheduledAt, lang)
        return TriggerCandidate(
            id = UUID.randomUUID().toString(),
            category = ConsentScope.DAY_START,
            sourceType = TriggerSourceType.MORNING_WAKE,
            sourceReferenceId = null,
            title = HostLanguage.pick("Wekker", "Alarm", lang),
            spokenMessage = message,
            visualMessage = message,
            scheduledAt = scheduledAt,
            priority = Priority.P2,
            requiresExactTiming = true,
            interactionOptions = emptyList(),
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis(),
        )
    }

    /**
     * The wake-up words for the given moment, in [lang].
     */
    fun messageAt(hostName: String, atMillis: Long, lang: String = HostLanguage.current): String {
        // The spoken hour follows the device's current zone setting, so the same millis can be
        // announced at a different hour after a zone change.
        val time = Instant.ofEpochMilli(atMillis).atZone(ZoneId.systemDefault())
        return if (HostLanguage.isDutch(lang)) {
            // Day-of-year is the seed that chooses among the sentence forms, so the wording can
            // change from one day to the next.
            wakeMessage(hostName, time.hour, time.minute, time.dayOfYear)
        } else {
            englishWakeMessage(hostName, time.hour, time.minute, time.dayOfYear)
        }
    }
}
