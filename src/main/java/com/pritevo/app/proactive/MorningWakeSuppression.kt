package com.pritevo.app.proactive

/**
 * When the morning wake greeting must not be spoken, even though the wake screen was raised.
 */
object MorningWakeSuppression {

    /**
     * @param observedWakeMinuteToday minute-of-day of the wake-up observed today, or null
     *   when nothing was observed today.
     * @param causedByAlarm whether the wake was caused by the alarm.
     * @return true when the speech must not be spoken right now.
     */
    fun shouldSkip(observedWakeMinuteToday: Int?, causedByAlarm: Boolean): Boolean {
        // Nothing observed today means the greeting is spoken.
        if (observedWakeMinuteToday == null) return false
        // An observed wake-up not caused by the alarm suppresses speech; an alarm wake-up still
        // speaks.
        return !causedByAlarm
    }
}
