package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.profile.readString
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Schedules up to three trigger_candidates (`MEAL_PREP` source type) — one
 * per meal (breakfast / lunch / dinner) — at `meal_time - 30min`.
 *
 * Meal times are read from the user_profile `daily_rhythm` section
 * (`breakfast_time` / `lunch_time` / `dinner_time`). When a slot is missing,
 * deterministic defaults (8:30 / 12:30 / 18:00) kick in.
 */
class MealPrepScheduler(private val context: Context) {

    /**
     * Schedule (or refresh) the three meal-prep candidates for today.
     *
     * Cancels pending meal-prep triggers when DayStructure is off or when
     * neither meal nor drink support is enabled.
     */
    suspend fun scheduleToday(wakeMinuteOfDay: Int? = null) {
        // The DayStructure gate is checked before the per-feature flags.
        val db = NareaDatabase.get(context)

        // DayStructure gate is the broader of the two — when it is
        // off, meal-prep stays silent regardless of per-feature state.
        if (!DayStructureSupport.isEnabled(context)) {
            DayStructureSupport.cancelPending(context, TriggerSourceType.MEAL_PREP)
            return
        }
        val mealEnabled = SupportPreferences.isEnabled(context, "meal_support")
        val drinkEnabled = SupportPreferences.isEnabled(context, "drink_support")
        // A null half means neither meal nor drink support is on.
        val half = MealPrepTriggerSource.halfFor(mealEnabled, drinkEnabled)
        if (half == null) {
            SupportPreferences.cancelPending(context, TriggerSourceType.MEAL_PREP)
            return
        }

        val daily = db.cachedProfileSectionDao().get("daily_rhythm")?.dataJson
        // An explicit wake minute overrides the profile's wake_time. The value stays null when
        // neither is available.
        val wakeMinute = wakeMinuteOfDay
            ?: daily?.let { readString(it, "wake_time") }
                ?.let { parseNlTime(it, RangePolicy.MIDPOINT) }
                ?.let { it.hour * 60 + it.minute }

        val nutrition = db.cachedProfileSectionDao().get("nutrition")?.dataJson
        val hydration = db.cachedProfileSectionDao().get("hydration")?.dataJson

        // Schedule one candidate per known meal slot.
        schedule(
            mealName = "breakfast",
            mealTimeStr = daily?.let { readString(it, "breakfast_time") },
            fallback = DEFAULT_BREAKFAST,
            wakeMinuteOfDay = wakeMinute,
            half = half,
            nutritionJson = nutrition,
            hydrationJson = hydration,
        )
        schedule(
            mealName = "lunch",
            mealTimeStr = daily?.let { readString(it, "lunch_time") },
            fallback = DEFAULT_LUNCH,
            wakeMinuteOfDay = wakeMinute,
            half = half,
            nutritionJson = nutrition,
            hydrationJson = hydration,
        )
        schedule(
            mealName = "dinner",
            mealTimeStr = daily?.let { readString(it, "dinner_time") },
            fallback = DEFAULT_DINNER,
            wakeMinuteOfDay = wakeMinute,
            half = half,
            nutritionJson = nutrition,
            hydrationJson = hydration,
        )
    }

    private suspend fun schedule(
        mealName: String,
        mealTimeStr: String?,
        fallback: LocalTime,
        wakeMinuteOfDay: Int?,
        half: MealPrepTriggerSource.Half,
        nutritionJson: String?,
        hydrationJson: String?,
    ) {
        val mealTime = resolveMealTime(
            mealTimeStr,
            fallback,
            wakeMinuteOfDay,
            RangePolicy.START,
        )
        val today = LocalDate.now()
        // Fires 30 minutes before the meal, e.g. 12:30 gives 12:00. A meal before 00:30 lands on
        // the previous day and is then skipped as past.
        val fireAt = LocalDateTime.of(today, mealTime).minusMinutes(MealPrepTriggerSource.LEAD_MINUTES)
        // 既に過去なら断念。
        if (!fireAt.isAfter(LocalDateTime.now())) return
        // Converted with the device's current zone. The same millis value is the lookup key below,
        // so both must come from this one conversion.
        val fireMillis = fireAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val dao = NareaDatabase.get(context).triggerCandidateDao()
        // The lookup key includes the exact fire time, so repeated calls on the same day reuse one
        // row per meal. A changed meal time gives a new key and a new candidate.
        val existing = dao.findBySource(TriggerSourceType.MEAL_PREP, mealName, fireMillis)
        if (existing != null) {
            // Re-arm the existing candidate without touching the row.
            TriggerScheduler(context).schedule(existing)
            return
        }
        val contextJson = MealPrepTriggerSource.buildContext(
            mealName,
            nutritionJson,
            hydrationJson,
            half,
        )
        val candidate = MealPrepTriggerSource.candidateFor(
            mealName,
            fireMillis,
            today.dayOfYear,
            half,
            contextJson,
        )
        // The row is stored before it is armed, so the scheduled candidate always has a stored row
        // behind it.
        dao.upsert(candidate)
        TriggerScheduler(context).schedule(candidate)
    }

    private companion object {
        val DEFAULT_BREAKFAST: LocalTime = LocalTime.of(8, 30)
        val DEFAULT_LUNCH: LocalTime = LocalTime.of(12, 30)
        val DEFAULT_DINNER: LocalTime = LocalTime.of(18, 0)
    }
}
