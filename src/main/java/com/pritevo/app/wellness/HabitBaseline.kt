package com.pritevo.app.wellness

/**
 * Gedragsbaseline na ≥7 dagen data.
 *
 * `checkTriggerHour/Minute` is het check-moment, afgeleid uit [avgWakeMinuteOfDay] + 2½ u
 * (het uur begrensd op 9–13).
 */
data class HabitBaseline(
    val isEstablished: Boolean,
    // Check-moment (zie boven).
    val checkTriggerHour: Int,
    val checkTriggerMinute: Int,
    val avgDailyEventCount: Int,
    // Gemiddeld wek-moment als minuut van de dag. Null zolang er nog geen
    // ≥7 dagen met een wek-moment zijn.
    val avgWakeMinuteOfDay: Int? = null,
    val wakeSampleDays: Int = 0,
    // Gemiddeld wek-moment per dagtype (weekdag/weekend). Null zolang er nog geen
    // ≥7 dagen van dat type zijn.
    val avgWeekdayWakeMinute: Int? = null,
    val avgWeekendWakeMinute: Int? = null
)
