package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.Profile
import com.pritevo.app.medication.MedicationScheduler
import com.pritevo.app.profile.readString
import com.pritevo.app.wellness.DailyHabitAnalyzer
import com.pritevo.app.wellness.MorningWakeScheduler
import com.pritevo.app.wellness.ObservedWakeTime
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Einde van het ochtend-vangnet (minuut na middernacht = 12:00). */
const val MORNING_WINDOW_END_MINUTE = 12 * 60

/**
 * Pure beslissing: moet er een fallback-dagplan worden ingepland?
 * @param plannedToday of er vandaag al een plan bekend is
 * @param morningFlowSettledToday of de morning-flow vandaag al afgehandeld is
 * @param nowMinuteOfDay huidige tijd in minuten sinds middernacht
 */
fun needsFallbackPlan(
    plannedToday: Boolean,
    morningFlowSettledToday: Boolean,
    nowMinuteOfDay: Int,
): Boolean {
    // An existing plan always wins. Otherwise a fallback is needed once the morning flow has
    // settled or from 720 (12:00) on, so 719 alone gives false.
    if (plannedToday) return false
    return morningFlowSettledToday || nowMinuteOfDay >= MORNING_WINDOW_END_MINUTE
}

/**
 * Proactive Day Planner.
 *
 * Plans the rest of the day's proactive touchpoints locally, once per day,
 * from the resolved wake anchor.
 */
class DayPlanner(private val context: Context) {

    /**
     * Plan the rest of the day from fresh local data.
     * When [force], ignore once-per-day guard and reschedule.
     * Each scheduler runs independently; a failure in one does not stop the others.
     */
    suspend fun planToday(force: Boolean = false) {
        if (!force && hasPlannedToday()) return
        // A missing anchor is passed on as null to the schedulers.
        val wakeMin = resolveWakeAnchor()
        // This gate comes before anything is marked, so a blocked day stays unplanned and a later
        // call can try again.
        if (!QuietStart.mayPlan(context, wakeMin)) return

        runCatching { MealCheckScheduler(context).scheduleToday(wakeMin) }
        runCatching { MealPrepScheduler(context).scheduleToday(wakeMin) }
        runCatching { HydrationPatternScheduler(context).scheduleToday(wakeMin) }
        runCatching { SleepCheckScheduler(context).scheduleToday() }
        runCatching {
            val scheduler = MedicationScheduler(context)
            val dao = NareaDatabase.get(context).healthDao()
            scheduler.scheduleMedications(dao.getActiveMedications())
        }
        runCatching { GoodnightScheduler(context).scheduleToday(Profile.name(context).ifBlank { "" }) }
        runCatching { AdviceScheduler(context).scheduleToday(wakeMin) }
        runCatching { MorningWakeScheduler(context).scheduleMorningWake(Profile.name(context).ifBlank { "" }) }
        // After the fixed anchors are up: spread any clustered checks.
        runCatching { respaceToday() }
        // This runs even when some schedulers failed, because each failure was swallowed. A partly
        // scheduled day still counts as planned until forced.
        markPlannedToday(wakeMin)
    }

    /**
     * Moves today's still-upcoming scheduled checks to the spaced times computed
     * by [CheckSpacing]. Only touches not-yet-fired candidates; nothing planned
     * beyond today.
     */
    suspend fun respaceToday() {
        val dao = NareaDatabase.get(context).triggerCandidateDao()
        val now = System.currentTimeMillis()
        // This is the next local midnight in the system zone. Candidates at or after it are left
        // alone.
        val dayEnd = LocalDate.now().plusDays(1)
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val today = dao.upcomingCandidates(now).filter { it.scheduledAt < dayEnd }
        if (today.size < 2) return // nothing to space
        val shifts = CheckSpacing.shiftsFor(today.map { CheckSpacing.placedOf(it) }, now)
        if (shifts.isEmpty()) return
        val scheduler = TriggerScheduler(context)
        today.forEach { candidate ->
            val newAt = shifts[candidate.id] ?: return@forEach
            val updated = candidate.copy(scheduledAt = newAt)
            // The row is stored before the alarm is set, so the saved time matches what is
            // scheduled.
            dao.upsert(updated)
            scheduler.schedule(updated)
        }
    }

    /** Plans today if no plan exists yet and a fallback plan is needed at [now]. */
    suspend fun planIfUnplanned(
        morningFlowSettledToday: Boolean,
        now: LocalTime = LocalTime.now(),
    ) {
        // For example, 14:05 gives 845.
        if (!needsFallbackPlan(hasPlannedToday(), morningFlowSettledToday, now.hour * 60 + now.minute)) {
            return
        }
        planToday()
    }

    private suspend fun resolveWakeAnchor(): Int? {
        // The sources are tried in order: observed wake, then habit baseline, then the daily
        // rhythm text. The first non-null value wins.
        ObservedWakeTime.minuteOfDayToday(context)?.let { return it }
        runCatching { DailyHabitAnalyzer.computeBaseline(context).avgWakeMinuteOfDay }
            .getOrNull()?.let { return it }

        val rhythm = runCatching {
            NareaDatabase.get(context).cachedProfileSectionDao().get("daily_rhythm")?.dataJson
        }.getOrNull() ?: return null
        val wakeStr = readString(rhythm, "wake_time") ?: return null
        // The result is a minute of day, e.g. 07:30 gives 7 * 60 + 30 = 450.
        return parseNlTime(wakeStr, RangePolicy.MIDPOINT)?.let { it.hour * 60 + it.minute }
    }

    fun hasPlannedToday(today: LocalDate = LocalDate.now()): Boolean =
        prefs().getString(KEY_DATE, null) == today.toString()

    /** Today's resolved wake anchor (observed, habit baseline or daily rhythm), recorded by [planToday]. */
    fun plannedWakeMinute(today: LocalDate = LocalDate.now()): Int? {
        if (!hasPlannedToday(today)) return null
        val stored = prefs().getInt(KEY_WAKE_MINUTE, -1)
        return if (stored >= 0) stored else null
    }

    private fun markPlannedToday(wakeMinute: Int?) {
        prefs().edit()
            .putString(KEY_DATE, LocalDate.now().toString())
            .putInt(KEY_WAKE_MINUTE, wakeMinute ?: -1)
            .apply()
    }

    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "day_plan"
        private const val KEY_DATE = "planned_date"
        private const val KEY_WAKE_MINUTE = "planned_wake_minute"
    }
}
