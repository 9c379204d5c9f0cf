package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

val FREE_TEXT_TRIGGER_TYPES = setOf(
    TriggerSourceType.MORNING_WELLNESS_CHECKIN,
    TriggerSourceType.JOURNAL_FOLLOWUP,
    TriggerSourceType.JOURNAL_PATTERN,
    TriggerSourceType.MEAL_CHECK,
    TriggerSourceType.HYDRATION_PATTERN_CHECK,
    TriggerSourceType.SLEEP_CHECK,
    TriggerSourceType.ACTIVITY_SUGGESTION,
    TriggerSourceType.MORNING_WAKE,
    TriggerSourceType.HOMECOMING_CHECK,
    TriggerSourceType.COMFORT_OFFER,
    TriggerSourceType.MEAL_PREP,
    TriggerSourceType.SCAM_CALL_FOLLOWUP,
)

/**
 * Weaves a morning remark into the wellness message when last night's sleep
 * check expired or there was screen/app activity between midnight and 6 a.m.
 */
private suspend fun augmentMorningWellnessMessage(
    context: Context,
    candidate: TriggerCandidate,
): TriggerCandidate {
    val db = NareaDatabase.get(context)
    val triggerDao = db.triggerCandidateDao()
    val today = LocalDate.now(ZoneId.systemDefault())
    // The sleep-check window runs from yesterday's midnight to 04:00 today (yesterdayEnd plus 4 ×
    // 3,600,000 = 14,400,000 ms), so a check scheduled shortly after midnight still counts as last
    // night's.
    val yesterdayStart = today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val yesterdayEnd = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // Signal 1: last night's sleep check expired untouched.
    val sleepCheck = triggerDao.findAllBySourceReference(
        TriggerSourceType.SLEEP_CHECK, "sleep_check"
    ).firstOrNull { it.scheduledAt >= yesterdayStart && it.scheduledAt < yesterdayEnd + 4 * 3_600_000L }
    // Only an EXPIRED check counts as missed; no matching check gives false.
    val sleepCheckMissed = sleepCheck?.status == com.pritevo.app.proactive.TriggerStatus.EXPIRED

    // Signal 2: activity (screen/app use) in the early hours after yesterday.
    val hadNighttimeActivity = db.activityEventDao().since(yesterdayEnd)
        .filter { it.eventType == "SCREEN_ON" || it.eventType == "APP_RESUME" }
        .any {
            val hour = Instant.ofEpochMilli(it.timestamp)
                .atZone(ZoneId.systemDefault()).hour
            // Hours 0..5 in the system zone cover 00:00 to 05:59.
            hour in 0..5
        }

    // With neither signal there is no remark and the candidate is returned unchanged.
    val remark = MorningRemark.forSignals(sleepCheckMissed, hadNighttimeActivity)
        ?: return candidate
    return candidate.copy(
        spokenMessage = MorningRemark.weave(candidate.spokenMessage, remark),
        visualMessage = MorningRemark.weave(candidate.visualMessage, remark),
    )
}

/** Maps a health trigger type to its journal event type, or null for other types. */
fun journalEventTypeFor(sourceType: TriggerSourceType): String? = when (sourceType) {
    TriggerSourceType.MEAL_CHECK -> "meal_check"
    TriggerSourceType.HYDRATION_PATTERN_CHECK -> "hydration_check"
    TriggerSourceType.SLEEP_CHECK -> "sleep_check"
    else -> null
}
