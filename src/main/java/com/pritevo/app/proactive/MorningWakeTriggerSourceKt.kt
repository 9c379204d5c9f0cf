@file:JvmName("MorningWakeTriggerSourceKt")

package com.pritevo.app.proactive

import com.pritevo.app.locale.HostLanguage

/** Hour words for the English spoken clock, on a 12-hour dial. */
private val EN_HOUR_NAMES = listOf(
    "twelve", "one", "two", "three", "four", "five", "six", "seven", "eight",
    "nine", "ten", "eleven",
)

/** Minute words for the English spoken clock; only indices 1..29 are used. */
private val EN_MINUTE_NAMES = listOf(
    "", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
    "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
    "seventeen", "eighteen", "nineteen", "twenty", "twenty-one", "twenty-two",
    "twenty-three", "twenty-four", "twenty-five", "twenty-six", "twenty-seven",
    "twenty-eight", "twenty-nine",
)

/**
 * The spoken English clock time — full hour, :15 "a quarter past", :30 "half past this hour",
 * :45 "a quarter to the next hour", otherwise "<minutes> past this hour" (<30) or
 * "<60-minutes> to the next hour" (>30).
 * Hours use a 12-hour clock (0 and 12 both → "twelve").
 */
fun spokenEnglishClock(hour: Int, minute: Int): String {
    // Expects hour 0..23. Both 0 and 12 give "twelve", and 13 gives "one".
    val h = EN_HOUR_NAMES[hour % 12]
    // The next hour wraps: 11 and 23 both lead to "twelve".
    val next = EN_HOUR_NAMES[(hour + 1) % 12]
    return when {
        // The exact quarters are checked before the general ranges, so :15 says "a quarter" rather
        // than "fifteen".
        minute == 0 -> "$h o'clock"
        minute == 15 -> "a quarter past $h"
        minute == 30 -> "half past $h"
        minute == 45 -> "a quarter to $next"
        // Here minute is 1..29, since 0 was handled above. The else branch covers 31..59 and
        // indexes 60-minute, also 1..29; for example 7:50 gives "ten to eight".
        minute < 30 -> "${EN_MINUTE_NAMES[minute]} past $h"
        else -> "${EN_MINUTE_NAMES[60 - minute]} to $next"
    }
}

/** Language dispatch for the spoken clock phrase — Dutch when [lang] is Dutch, English otherwise. */
fun spokenClock(hour: Int, minute: Int, lang: String = HostLanguage.current): String =
    if (HostLanguage.isDutch(lang)) spokenDutchClock(hour, minute) else spokenEnglishClock(hour, minute)

/**
 * English wake announcement: one of five sentence forms, picked by [seed] via [pickPhrase].
 */
fun englishWakeMessage(hostName: String, hour: Int, minute: Int, seed: Int): String {
    val time = spokenEnglishClock(hour, minute)
    // With a blank name, no trailing space or name is added.
    val greeting = if (hostName.isBlank()) "Good morning" else "Good morning $hostName"
    return pickPhrase(
        listOf(
            "$greeting, time to wake up. It is $time.",
            "$greeting, it is $time. Time to wake up and get out of bed.",
            "$greeting. Wake up, it is $time.",
            "$greeting, it is $time. Take your time waking up, the day is beginning.",
            "$greeting, time to wake up. It is $time, time to start the day.",
        ),
        seed,
    )
}
