package com.pritevo.app.proactive

/**
 * Morning wake window: the minute-of-day range (inclusive) in which an alarm
 * counts as a wake alarm.
 */
const val WAKE_WINDOW_START_MINUTE = 3 * 60

/**
 * Both ends are inclusive: 180 (03:00) and 660 (11:00) count, but 661 does not.
 */
const val WAKE_WINDOW_END_MINUTE = 11 * 60

fun isWakeAlarmTime(minuteOfDay: Int): Boolean = minuteOfDay in WAKE_WINDOW_START_MINUTE..WAKE_WINDOW_END_MINUTE

/** Dutch hour names on a twelve-hour clock, index 0 being twelve. */
private val HOUR_NAMES =
    listOf(
        "twaalf",
        "een",
        "twee",
        "drie",
        "vier",
        "vijf",
        "zes",
        "zeven",
        "acht",
        "negen",
        "tien",
        "elf",
    )
/**
 * The index is the distance in minutes from the nearest hour or half hour, so only 1 to 14 are
 * read. Index 0 is never used.
 */
private val MINUTE_NAMES =
    listOf(
        "",
        "een",
        "twee",
        "drie",
        "vier",
        "vijf",
        "zes",
        "zeven",
        "acht",
        "negen",
        "tien",
        "elf",
        "twaalf",
        "dertien",
        "veertien",
    )

/** Spoken Dutch clock time, e.g. "kwart over acht", "tien voor twaalf". */
fun spokenDutchClock(
    hour: Int,
    minute: Int,
): String {
    // Hours 0 and 12 both give "twaalf", and 13 gives "een".
    val h = HOUR_NAMES[hour % 12]
    // Half past and quarter to name the next hour. For example, 11:30 gives "half twaalf" because
    // (11 + 1) % 12 = 0.
    val next = HOUR_NAMES[(hour + 1) % 12]
    return when {
        minute == 0 -> "$h uur"
        minute == 15 -> "kwart over $h"
        minute == 30 -> "half $next"
        minute == 45 -> "kwart voor $next"
        minute < 15 -> "${MINUTE_NAMES[minute]} over $h"
        // For example, 8:20 gives "tien voor half negen", and 8:40 gives "tien over half negen".
        minute < 30 -> "${MINUTE_NAMES[30 - minute]} voor half $next"
        minute < 45 -> "${MINUTE_NAMES[minute - 30]} over half $next"
        else -> "${MINUTE_NAMES[60 - minute]} voor $next"
    }
}

/** Wake-alarm spoken text, with the wording picked by seed. */
fun wakeMessage(
    hostName: String,
    hour: Int,
    minute: Int,
    seed: Int,
): String {
    val time = spokenDutchClock(hour, minute)
    // A blank name leaves only the greeting.
    val who = if (hostName.isBlank()) "Goedemorgen" else "Goedemorgen $hostName"
    return pickPhrase(
        listOf(
            "$who, wakker worden. Het is $time.",
            "$who, het is $time. Wakker worden, tijd om op te staan.",
            "$who. Wakker worden, het is $time.",
            "$who, het is $time. Rustig wakker worden maar, de dag begint.",
            "$who, wakker worden. Het is $time, tijd om de dag te beginnen.",
        ),
        seed,
    )
}
