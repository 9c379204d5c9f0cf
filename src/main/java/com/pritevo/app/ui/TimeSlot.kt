package com.pritevo.app.ui

import androidx.annotation.StringRes
import com.pritevo.app.R
import com.pritevo.app.medication.MedicationSchedule
import java.time.LocalTime

/**
 * The part of the day the home greets by, with its label. The windows are the medication
 * presets' (MedicationSchedule.presetFor): morning 05-12, noon 12-17, evening 17-24; the hours
 * from midnight to five have no slot.
 */
enum class TimeSlot(@StringRes val labelRes: Int) {
    MORNING(R.string.companion_slot_morning),
    NOON(R.string.companion_slot_noon),
    EVENING(R.string.companion_slot_evening);

    companion object {
        /** The slot of [now], or null at night. */
        fun current(now: LocalTime = LocalTime.now()): TimeSlot? = forTime(now)

        /**
         * The slot of one medication time: a preset name (MORNING, NOON, EVENING) or a concrete
         * HH:mm; null for anything else, a night time included.
         */
        fun forTimeOfDay(timeOfDay: String): TimeSlot? {
            val t = timeOfDay.trim()
            entries.firstOrNull { it.name.equals(t, ignoreCase = true) }?.let { return it }
            val time = runCatching { LocalTime.parse(t) }.getOrNull() ?: return null
            return forTime(time)
        }

        private fun forTime(time: LocalTime): TimeSlot? =
            MedicationSchedule.presetFor(time)?.let { valueOf(it) }
    }
}
