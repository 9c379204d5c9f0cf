/*
 * Plans the day's retrospective drink check-ins, or cancels pending ones when the hydration flag,
 * the day-structure setting or the drink opt-out says no. Wake, bedtime and meal minutes come from
 * cached profile sections. They feed either the meal-based DrinkMoments plan or the flat grid, and
 * QuietPreference then thins the result. Each remaining minute maps to a per-day slot row, so runs
 * on the same day update those rows instead of adding new ones.
 */
package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.memory.PatternDomain
import com.pritevo.app.profile.readBoolean
import com.pritevo.app.profile.readString
import com.pritevo.app.wellness.DailyHabitAnalyzer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** Aantal hydratie-checks per dag. */
internal const val CHECKS_PER_DAY = 3
private const val RETROSPECTIVE_DELAY_MINUTES = 30L

/**
 * Spreads CHECKS_PER_DAY points evenly over the wake–bed span, defaulting to 07:00 and 22:00. With
 * wake 420 and bedtime 1320 the span is 900 and the step 225, giving minutes 645, 870 and 1095
 * (10:45, 14:30, 18:15).
 */
internal fun hydrationCheckMinutes(wakeMinuteOfDay: Int?, bedtimeMinuteOfDay: Int?): List<Int> {
    val wake = wakeMinuteOfDay ?: (7 * 60)
    val bedtime = bedtimeMinuteOfDay ?: (22 * 60)
    // A bedtime at or before wake, such as 60 for 01:00, makes the span 1 and the integer step 0,
    // so every check lands on the wake minute.
    val span = (bedtime - wake).coerceAtLeast(1)
    val step = span / (CHECKS_PER_DAY + 1)
    return (1..CHECKS_PER_DAY).map { wake + (step * it) }
}

/**
 * Plans today's retrospective drink check-ins for a profile with
 * `forgets_to_drink` set.
 *
 * With a coarse drink habit it places the checks around the meal times (see
 * [DrinkMoments]), quiet-thinned. Without it, it falls back to the flat
 * day-span grid.
 */
class HydrationPatternScheduler(private val context: Context) {

    suspend fun scheduleToday(wakeMinuteOfDay: Int? = null) {
        val db = NareaDatabase.get(context)
        // Without a cached hydration section the method returns without cancelling, so already
        // queued check-ins stay.
        val section = db.cachedProfileSectionDao().get("hydration") ?: return
        if (!readBoolean(section.dataJson, "forgets_to_drink")) {
            DayStructureSupport.cancelPending(context, TriggerSourceType.HYDRATION_PATTERN_CHECK)
            return
        }
        if (!DayStructureSupport.isEnabled(context)) {
            DayStructureSupport.cancelPending(context, TriggerSourceType.HYDRATION_PATTERN_CHECK)
            return
        }
        // Honour the user's per-domain opt-out: no scheduling.
        // Cancel any check-in queued before they switched the feature off.
        if (DomainOptOut.optedOut(context).contains(PatternDomain.DRINK)) {
            DayStructureSupport.cancelPending(context, TriggerSourceType.HYDRATION_PATTERN_CHECK)
            return
        }
        // Stays null when the section, the field or the parse is missing, which sends the grid to
        // its 22:00 default.
        val rhythmSec = db.cachedProfileSectionDao().get("daily_rhythm")
        val bedtimeMinute = rhythmSec
            ?.let { readString(it.dataJson, "bedtime") }
            ?.let { parseNlTime(it) }
            ?.let { it.hour * 60 + it.minute }
        // An injected wake minute wins; otherwise the learned baseline, then the
        // profile's wake time.
        val wakeMinute = wakeMinuteOfDay ?: run {
            // The baseline is computed only when no wake minute was passed in; without an average,
            // the profile's wake_time is parsed with RangePolicy.MIDPOINT.
            val baseline = DailyHabitAnalyzer.computeBaseline(context)
            baseline.avgWakeMinuteOfDay
                ?: rhythmSec?.let { readString(it.dataJson, "wake_time") }
                    ?.let { parseNlTime(it, RangePolicy.MIDPOINT) }
                    ?.let { it.hour * 60 + it.minute }
        }
        val rhythmJson = rhythmSec?.dataJson
        // Tries a clock time in the text first, then an offset after waking added to wakeMinute
        // (an offset of 60 with wake 420 gives 480), then the default.
        fun mealMinute(key: String, fallbackMinute: Int): Int {
            val text = rhythmJson?.let { readString(it, key) } ?: return fallbackMinute
            parseNlTime(text)?.let { return it.hour * 60 + it.minute }
            if (wakeMinute != null) {
                parseNlMinutesAfterWaking(text)?.let { return it + wakeMinute }
            }
            return fallbackMinute
        }
        // Either a tea or a coffee habit yields drinks per day; the tea habit
        // wins if both are present.
        val drinksPerDay = DrinkMoments.parseDrinksPerDay(
            readString(section.dataJson, "tea_habit"),
        ) ?: DrinkMoments.parseDrinksPerDay(
            readString(section.dataJson, "coffee_habit"),
        )
        val today = LocalDate.now()
        val now = LocalDateTime.now()
        val dao = db.triggerCandidateDao()
        val scheduler = TriggerScheduler(context)
        val checkContext = HydrationPatternTriggerSource.buildContext(section.dataJson)

        val plannedMinutes = if (drinksPerDay != null) {
            val breakfastMinute = mealMinute(
                "breakfast_time",
                MealCheckScheduler.DEFAULT_BREAKFAST.hour * 60 + MealCheckScheduler.DEFAULT_BREAKFAST.minute,
            )
            val lunchMinute = mealMinute(
                "lunch_time",
                MealCheckScheduler.DEFAULT_LUNCH.hour * 60 + MealCheckScheduler.DEFAULT_LUNCH.minute,
            )
            val dinnerMinute = mealMinute(
                "dinner_time",
                MealCheckScheduler.DEFAULT_DINNER.hour * 60 + MealCheckScheduler.DEFAULT_DINNER.minute,
            )
            DrinkMoments.checkMinutesFor(drinksPerDay, breakfastMinute, lunchMinute, dinnerMinute)
        } else {
            // Legacy day-span grid, each check half an hour after its grid point.
            hydrationCheckMinutes(wakeMinute, bedtimeMinute).map { it + 30 }
        }
        // Slot numbers below come from positions in this thinned list, not in plannedMinutes.
        val checkMinutes = QuietPreference.thinOutDrinkMoments(plannedMinutes, QuietPreference.isOn(context))

        checkMinutes.forEachIndexed { idx, minute ->
            val time = today.atStartOfDay().plusMinutes(minute.toLong())
            // The id depends only on date and position, so a later run the same day finds the row
            // an earlier run wrote.
            val slot = HydrationPatternTriggerSource.slotId(today, idx)
            val existing = dao.get(slot)
            // Only moments still ahead are planned; delivered or expired rows stay untouched.
            if (time > now) {
                val firesAt = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                if (existing == null) {
                    // The seed differs per slot and day: day 10 of the year with slot 2 gives 32.
                    val candidate = HydrationPatternTriggerSource.retrospectiveCandidateFor(
                        firesAt,
                        today.dayOfYear * 3 + idx,
                        slot,
                        idx,
                    ).copy(contextJson = checkContext)
                    dao.upsert(candidate)
                    scheduler.schedule(candidate)
                } else if (existing.status != TriggerStatus.DELIVERED &&
                    existing.status != TriggerStatus.EXPIRED
                ) {
                    // A pending row whose minute moved, for example after a new wake baseline, is
                    // cancelled, stored with the new time and current context, and scheduled
                    // again.
                    if (existing.scheduledAt != firesAt) {
                        scheduler.cancel(existing)
                        val updated = existing.copy(scheduledAt = firesAt, contextJson = checkContext)
                        dao.upsert(updated)
                        scheduler.schedule(updated)
                    } else {
                        // An unchanged pending row is scheduled again with its stored time and
                        // context.
                        scheduler.schedule(existing)
                    }
                }
            }
        }
    }
}
