package com.pritevo.app.proactive

import java.time.LocalTime
import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.profile.readBoolean
import com.pritevo.app.profile.readString
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Resolves when a day's meal check should fire. Two anchors exist: a stated meal time,
 * and a stated number of minutes after waking ("90 minuten na opstaan"). The latter needs
 * the waking minute of that same day; without it the default time is used.
 */
fun resolveMealTime(
    explicitTime: String?,
    defaultTime: LocalTime,
    wakeMinuteOfDay: Int? = null,
    rangePolicy: RangePolicy = RangePolicy.END,
): LocalTime {
    if (explicitTime != null) {
        // A clock time takes precedence over a minutes-after-waking phrase.
        parseNlTime(explicitTime, rangePolicy)?.let { return it }
        if (wakeMinuteOfDay != null) {
            // The sum is clamped to 00:00–23:59. Waking at 23:00 plus 90 minutes gives 23:59, not
            // 00:30.
            parseNlMinutesAfterWaking(explicitTime)?.let { offset ->
                val total = (wakeMinuteOfDay + offset).coerceIn(0, 23 * 60 + 59)
                return LocalTime.of(total / 60, total % 60)
            }
        }
    }
    return defaultTime
}

/**
 * Schedules meal-time follow-up triggers while day-structure support is enabled.
 *
 * 3 retrospectivos diferidos: desayuno+30min, comida+30min, cena+60min.
 *
 * Si nutrition.forgets_meals == false, no programa nada.
 */
class MealCheckScheduler(private val context: Context) {

    companion object {
        // Default meal times if not specified in profile
        val DEFAULT_BREAKFAST: LocalTime = LocalTime.of(8, 30)
        val DEFAULT_LUNCH: LocalTime = LocalTime.of(13, 0)
        val DEFAULT_DINNER: LocalTime = LocalTime.of(18, 0)
    }

    /**
     * Schedule today's meal checks based on nutrition + daily_rhythm profiles.
     * wakeMinuteOfDay: when available, used as the fallback anchor for meals
     * with no explicit profile time.
     * If null, derived locally from the profile's wake_time string.
     * If forgets_meals is not true, pending meal checks are cancelled and nothing is scheduled.
     */
    suspend fun scheduleToday(wakeMinuteOfDay: Int? = null) {
        val db = NareaDatabase.get(context)
        val dao = db.cachedProfileSectionDao()

        val nutritionSection = dao.get("nutrition")
        if (nutritionSection == null) return
        if (!readBoolean(nutritionSection.dataJson, "forgets_meals")) {
            DayStructureSupport.cancelPending(context, TriggerSourceType.MEAL_CHECK)
            return
        }

        // One global gate, not three — if day-structure support is disabled, cancel
        // pending meal checks and stop before doing any per-meal work
        if (!DayStructureSupport.isEnabled(context)) {
            // Pending meal checks are cancelled here so that turning support off also clears
            // checks already queued.
            DayStructureSupport.cancelPending(context, TriggerSourceType.MEAL_CHECK)
            return
        }

        val rhythmSection = dao.get("daily_rhythm")
        val rhythmJson = rhythmSection?.dataJson

        // Derive wakeMinute from the profile's wake_time for callers that don't
        // pass it, taking the midpoint when the time is given as a range
        val effectiveWakeMinute = wakeMinuteOfDay ?: run {
            val wakeStr = rhythmJson?.let { readString(it, "wake_time") }
            // Minutes since midnight, so a wake time of 07:30 gives 7 * 60 + 30 = 450.
            wakeStr?.let { parseNlTime(it, RangePolicy.MIDPOINT) }?.let { it.hour * 60 + it.minute }
        }

        // Breakfast: +30min respaldo
        scheduleMeal(
            mealName = "breakfast",
            explicitTime = rhythmJson?.let { readString(it, "breakfast_time") },
            defaultTime = DEFAULT_BREAKFAST,
            retroDelayMinutes = 30,
            wakeMinuteOfDay = effectiveWakeMinute
        )

        // Lunch: +30min respaldo
        scheduleMeal(
            mealName = "lunch",
            explicitTime = rhythmJson?.let { readString(it, "lunch_time") },
            defaultTime = DEFAULT_LUNCH,
            retroDelayMinutes = 30,
            wakeMinuteOfDay = effectiveWakeMinute
        )

        // Dinner: +60min respaldo
        scheduleMeal(
            mealName = "dinner",
            explicitTime = rhythmJson?.let { readString(it, "dinner_time") },
            defaultTime = DEFAULT_DINNER,
            retroDelayMinutes = 60,
            wakeMinuteOfDay = effectiveWakeMinute
        )
    }

    /**
     * wakeMinuteOfDay, when provided, is passed to resolveMealTime as the
     * anchor for the respaldo default time.
     * Skips meals whose follow-up time has already passed today.
     */
    private suspend fun scheduleMeal(
        mealName: String,
        explicitTime: String?,
        defaultTime: LocalTime,
        retroDelayMinutes: Long,
        wakeMinuteOfDay: Int? = null
    ) {
        val mealTime = resolveMealTime(explicitTime, defaultTime, wakeMinuteOfDay)
        val today = LocalDate.now()
        val mealDateTime = LocalDateTime.of(today, mealTime)
        val retroDateTime = mealDateTime.plusMinutes(retroDelayMinutes)

        // Follow-ups already due are skipped, not fired late. For example, lunch at 13:00 plus 30
        // minutes gives 13:30, so a call at 14:00 schedules nothing for lunch.
        if (retroDateTime <= LocalDateTime.now()) return

        val db = NareaDatabase.get(context)
        val nutritionSection = db.cachedProfileSectionDao().get("nutrition")
        val contextJson = MealCheckTriggerSource.buildContext(mealName, nutritionSection?.dataJson)

        // The seed is the day of the year (1 to 366), so all three meals on one day share a seed.
        scheduleRetro(mealName, retroDateTime, today.dayOfYear, contextJson)
    }

    // Reuses an already stored candidate for the same meal and time; otherwise
    // stores a new retrospective candidate carrying the meal context.
    private suspend fun scheduleRetro(
        mealName: String,
        retroDateTime: LocalDateTime,
        seed: Int,
        contextJson: String?
    ) {
        val zone = ZoneId.systemDefault()
        // The lookup key depends on the system zone, so the same local time maps to different
        // millis after a zone change.
        val retroMs = retroDateTime.atZone(zone).toInstant().toEpochMilli()

        val dao = NareaDatabase.get(context).triggerCandidateDao()
        val existing = dao.findBySource(TriggerSourceType.MEAL_CHECK, mealName, retroMs)
        // A candidate is matched on source, meal name and exact epoch millis, so running this
        // again on the same day re-arms the stored candidate instead of adding a duplicate. If the
        // meal time changes, retroMs changes too, and a new candidate is stored.
        if (existing != null) {
            TriggerScheduler(context).schedule(existing)
            return
        }

        // The copy replaces whatever context the source builds with the meal context prepared by
        // the caller.
        val candidate = MealCheckTriggerSource
            .retrospectiveCandidateFor(mealName, retroMs, seed)
            .copy(contextJson = contextJson)
        dao.upsert(candidate)
        TriggerScheduler(context).schedule(candidate)
    }

}
