package com.pritevo.app.wellness

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

object DailyHabitAnalyzer {

    private const val MORNING_START_HOUR = 4   // een wek-moment kan niet vóór 04:00
    private const val MORNING_END_HOUR = 11    // een wek-moment is vóór 11:00
    private const val MIN_DAYS = 7             // ≥ 7 dagen voor baseline

    suspend fun computeBaseline(context: Context): HabitBaseline {
        val zone = ZoneId.systemDefault()
        val events = ActivityTracker.eventsForDays(context, 30)
        // With no events in the 30-day window the baseline is the unestablished default.
        if (events.isEmpty()) return default_()

        // Bewaar eerst de events en de event-tijden per dag.
        val timesByDay = HashMap<LocalDate, MutableList<LocalTime>>()
        val eventsByDay = HashMap<LocalDate, MutableList<ActivityEvent>>()
        // Days are keyed by local date in the system zone, so an event at 00:30 counts toward the
        // new day.
        for (e in events) {
            val local = Instant.ofEpochMilli(e.timestamp).atZone(zone)
            timesByDay.getOrPut(local.toLocalDate()) { mutableListOf() }.add(local.toLocalTime())
            eventsByDay.getOrPut(local.toLocalDate()) { mutableListOf() }.add(e)
        }

        val today = LocalDate.now()
        // Nieuwste → oudste; alleen VOLLEDIGE dagen (vandaag telt niet mee).
        val complete = eventsByDay.keys
            .filter { it.isBefore(today) }
            .sortedDescending()
            .take(30)
        // Fewer than MIN_DAYS past days with any event gives the default before any wake history
        // is read.
        if (complete.size < MIN_DAYS) return default_()

        val wakeHistory = ObservedWakeTime.history(context, today)

        // Wek-minuut per dag: primair de gemeten waarde (ObservedWakeTime); zonder
        // observatie wordt die afgeleid uit de event-tijden van die dag.
        fun wakeMinuteOn(date: LocalDate): Int? {
            // A recorded observation wins over the derived value and is not limited to the
            // 04:00–11:00 window.
            wakeHistory[date]?.let { return it }
            // Geen observatie voor die dag: het vroegste ochtend-event geldt als wek-moment.
            return wakeMinuteFrom(timesByDay[date].orEmpty())
        }

        // Baseline = gemiddelde over de dagen met een wek-minuut, pas vanaf MIN_DAYS dagen.
        val wakeMinutes = complete.mapNotNull { wakeMinuteOn(it) }
        // Days without a wake minute are dropped, so seven complete days can still give no average
        // and thus the default.
        val avgWakeMinute = wakeMinutes.takeIf { it.size >= MIN_DAYS }?.average()?.toInt()

        // Apart gemiddelde voor weekdagen en weekenddagen, elk pas vanaf MIN_DAYS dagen.
        val byKind = complete.mapNotNull { date ->
            wakeMinuteOn(date)?.let { MorningWakeResolver.isWeekend(date) to it }
        }
        val weekendAvg = byKind.filter { it.first }.map { it.second }
            .takeIf { it.size >= MIN_DAYS }?.average()?.toInt()
        val weekdayAvg = byKind.filter { !it.first }.map { it.second }
            .takeIf { it.size >= MIN_DAYS }?.average()?.toInt()

        // Because complete is ordered newest first, this averages only the last MIN_DAYS complete
        // days.
        val avgTotalEvents = complete.take(MIN_DAYS)
            .map { (eventsByDay[it]?.size ?: 0) }
            .average().toInt()

        return if (avgWakeMinute != null) {
            // The trigger is 2.5 hours after the average wake time: 07:30 (450) gives 600, which
            // is 10:00. Only the hour is clamped, so 05:00 (300) gives 450 (07:30), which is
            // stored as 09:30.
            val triggerMin = avgWakeMinute + 150
            HabitBaseline(
                isEstablished = true,
                checkTriggerHour = (triggerMin / 60).coerceIn(9, 13),
                checkTriggerMinute = triggerMin % 60,
                avgDailyEventCount = avgTotalEvents,
                avgWakeMinuteOfDay = avgWakeMinute,
                wakeSampleDays = wakeMinutes.size,
                avgWeekdayWakeMinute = weekdayAvg,
                avgWeekendWakeMinute = weekendAvg
            )
        } else {
            default_()
        }
    }

    private fun default_() = HabitBaseline(
        isEstablished = false,
        checkTriggerHour = 11,
        checkTriggerMinute = 0,
        avgDailyEventCount = 0
    )

    /**
     * Leidt uit de event-tijden van één dag het wek-minuut af als het
     * **vroegste tijdstip van 04:00 tot 11:00**, als minuut van de dag.
     * Geen tijdstip in dat venster → null.
     */
    internal fun wakeMinuteFrom(times: List<LocalTime>): Int? {
        // The range uses until, so 11 is excluded: 10:59 counts and 11:00 does not. Seconds are
        // dropped, so 06:45:30 gives 405.
        val time = times.filter { it.hour in MORNING_START_HOUR until MORNING_END_HOUR }.minOrNull()
        return time?.let { it.hour * 60 + it.minute }
    }
}
