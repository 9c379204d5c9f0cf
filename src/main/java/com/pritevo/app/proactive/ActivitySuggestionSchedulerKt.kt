@file:JvmName("ActivitySuggestionSchedulerKt")

package com.pritevo.app.proactive

/**
 * Returns true when an activity suggestion should be dispatched.
 *
 * @param minutesSinceLastActivity how many minutes since the last recorded activity event
 * @param currentHour current wall-clock hour (0–23)
 * @param gapThresholdMinutes minimum number of minutes without activity
 */
fun shouldSuggestActivity(
    minutesSinceLastActivity: Int,
    currentHour: Int,
    gapThresholdMinutes: Int = GAP_THRESHOLD_MINUTES,
) = minutesSinceLastActivity >= gapThresholdMinutes &&
    currentHour in DAY_WINDOW_START_HOUR until DAY_WINDOW_END_HOUR

/**
 * Rotates through [hobbies] deterministically by [seed] so each day suggests
 * a different hobby.
 */
fun pickHobby(hobbies: List<String>, seed: Int) = hobbies[seed % hobbies.size]

/**
 * Used only when a caller passes no threshold.
 */
private const val GAP_THRESHOLD_MINUTES = 180
private const val DAY_WINDOW_START_HOUR = 9
/**
 * Exclusive end: 19:59 qualifies, 20:00 does not.
 */
private const val DAY_WINDOW_END_HOUR   = 20
