package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.profile.readBoolean
import com.pritevo.app.profile.readString
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Plans tonight's Goodnight trigger from the sleep profile section.
 *
 * Bedtime comes from the `bedtime` field of the `daily_rhythm` section. The
 * candidate is idempotent via the (Goodnight source, bedtime instant) identity:
 * an existing candidate for that instant is only re-armed, never rewritten.
 *
 * Bedtime already in the past schedules nothing.
 */
class GoodnightScheduler(private val context: Context) {

    /**
     * Can run more than once a day: the bedtime instant keys one candidate, so a rerun re-arms it
     * instead of adding another.
     */
    suspend fun scheduleToday(hostName: String) {
        val database = NareaDatabase.get(context)
        val sleep = database.cachedProfileSectionDao().get("sleep")
            ?: run {
                // Profile absent: any pending Goodnight is cancelled.
                SupportPreferences.cancelPending(context, TriggerSourceType.GOODNIGHT)
                return
            }
        if (!readBoolean(sleep.dataJson, "goodnight_reminder")) {
            // Reminder turned off: any pending Goodnight is cancelled.
            SupportPreferences.cancelPending(context, TriggerSourceType.GOODNIGHT)
            return
        }
        val rhythm = database.cachedProfileSectionDao().get("daily_rhythm")
        val bedtime = rhythm?.let { readString(it.dataJson, "bedtime") }
        // A missing daily_rhythm section or an unparseable bedtime returns here without cancelling
        // any pending Goodnight.
        val bedtimeTime = parseNlTime(bedtime) ?: return

        val today = LocalDate.now()
        val bedtimeAt = LocalDateTime.of(today, bedtimeTime)
        // A bedtime equal to now counts as past; nothing rolls over to tomorrow.
        if (!bedtimeAt.isAfter(LocalDateTime.now())) {
            return
        }
        // Converted in the system zone, so reruns on the same day give the same millisecond key
        // for the lookup below.
        val scheduledAt = bedtimeAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        val dao = database.triggerCandidateDao()
        val existing = dao.findBySource(TriggerSourceType.GOODNIGHT, "goodnight", scheduledAt)
        if (existing != null) {
            // Already captured for this instant: only re-arm.
            TriggerScheduler(context).schedule(existing)
            return
        }
        val candidate = GoodnightTriggerSource.candidateFor(hostName, scheduledAt, today.dayOfYear)
        dao.upsert(candidate)
        TriggerScheduler(context).schedule(candidate)
    }
}
