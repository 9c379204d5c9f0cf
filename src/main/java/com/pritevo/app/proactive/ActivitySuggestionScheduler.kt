package com.pritevo.app.proactive

import android.content.Context

import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.wellness.ActivityTracker

import java.time.LocalDateTime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Schedules a soft "how about an activity?" suggestion when the user has
 * been sedentary during the day.
 *
 * ### When does it fire?
 * - [QuietStart] allows planning.
 * - The last recorded activity event is at least the gap threshold ago
 *   (180 minutes by default).
 * - The current time is between 09:00 and 20:00.
 * - No suggestion has been scheduled today yet.
 *
 * ### Graceful degradation
 * No hobbies (hobbies is empty) → [checkAndSchedule] returns
 * immediately.
 *
 * ### Deduplication
 * If a [TriggerCandidate] with the same [TriggerSourceType.ACTIVITY_SUGGESTION]
 * / source reference already exists, the scheduler returns without re-posting.
 */
class ActivitySuggestionScheduler(private val context: Context) {

    suspend fun checkAndSchedule() {
        // Planning is vetoed before any database work, so a blocked run costs nothing.
        if (!QuietStart.mayPlan(context, null)) return

        // Turning the feature off also withdraws suggestions already queued, not just future ones.
        if (!DayStructureSupport.isEnabled(context)) {
            DayStructureSupport.cancelPending(context, TriggerSourceType.ACTIVITY_SUGGESTION)
            return
        }

        if (!SupportPreferences.isEnabled(
                context,
                "activity_suggestions",
            )
        ) {
            SupportPreferences.cancelPending(context, TriggerSourceType.ACTIVITY_SUGGESTION)
            return
        }

        val db = NareaDatabase.get(context)
        val hobbiesEntry = db.cachedProfileSectionDao().get("hobbies") ?: return

        // Malformed JSON, a missing "list" or a non-primitive element gives null and ends the run;
        // blank names are dropped.
        val hobbies = runCatching {
            Json.parseToJsonElement(hobbiesEntry.dataJson)
                .jsonObject["list"]
                ?.jsonArray
                ?.map { it.jsonPrimitive.content }
        }.getOrNull()?.filter { it.isNotBlank() } ?: return

        // This also guards pickHobby, whose modulo would throw on an empty list.
        if (hobbies.isEmpty()) return

        // Check last activity timestamp via ActivityTracker
        val events = ActivityTracker.eventsForDays(context, 1)
        // No event in the last day means no suggestion; absence of data is not treated as
        // sedentary.
        val lastActivityMs = events.maxOfOrNull { it.timestamp } ?: return

        val nowMs   = System.currentTimeMillis()
        // Integer division floors, so 179.9 minutes counts as 179 and misses a 180 threshold.
        val minutesSince = ((nowMs - lastActivityMs) / 60_000).toInt()
        val now = LocalDateTime.now()

        // The gap threshold depends on whether the quiet preference is on.
        val thresholdMinutes = QuietPreference.activityGapMinutes(
            QuietPreference.isOn(context),
            180,
        )
        if (!shouldSuggestActivity(minutesSince, now.hour, thresholdMinutes)) return

        // Deduplicate: one suggestion per day
        val dao = db.triggerCandidateDao()
        // The ISO date (yyyy-MM-dd) is the source reference, so the check below allows one
        // candidate per calendar day.
        val todayStr = now.toLocalDate().toString()
        val alreadyScheduled = dao
            .findAllBySourceReference(TriggerSourceType.ACTIVITY_SUGGESTION, todayStr)
        if (alreadyScheduled.isNotEmpty()) return

        val activitiesEntry = db.cachedProfileSectionDao().get("activities")

        val contextJson = ActivitySuggestionTriggerSource.buildContext(
            hobbiesEntry.dataJson,
            activitiesEntry?.dataJson,
        )

        val scheduledAt = System.currentTimeMillis()
        // Pick a hobby to suggest (rotate deterministically by day to vary)
        val chosenHobby = pickHobby(hobbies, now.toLocalDate().dayOfYear)
        val candidate   = ActivitySuggestionTriggerSource
            .candidateFor(chosenHobby, scheduledAt)
            .copy(sourceReferenceId = todayStr, contextJson = contextJson)

        // Stored before scheduling so a later run finds today's candidate and stops.
        dao.upsert(candidate)
        TriggerScheduler(context).schedule(candidate)
    }
}
