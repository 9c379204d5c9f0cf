@file:JvmName("NlTimeParserKt")

package com.pritevo.app.proactive

import java.time.LocalTime

/**
 * Parses how many minutes after waking something should happen, from a Dutch answer. Returns null
 * when the answer doesn't mention waking or names a time before getting up.
 *
 *  - "direct" / "meteen" / "gelijk" → 0 minutes.
 *  - "anderhalf uur" / "anderhalfuur" → 90, "half uur" / "halfuur" → 30, "kwartier" → 15,
 *    "twee uur" → 120, any other "uur" → 60.
 *  - "<n> min" → n minutes.
 *  - Otherwise → 30.
 */
fun parseNlMinutesAfterWaking(text: String?): Int? {
    // Null, empty and whitespace-only input all return null.
    val raw = text?.lowercase()?.trim().orEmpty()
    if (raw.isBlank()) return null
    // Plain substring tests, so "opsta" also matches forms such as "opstaat".
    val mentionsWaking = listOf("opstaan", "wakker", "uit bed", "opsta").any { raw.contains(it) }
    if (!mentionsWaking) return null
    // A moment before getting up is not an offset after waking.
    val afterEventWaking =
        raw.contains("voor het opstaan") || raw.contains("voor opstaan")
    // Excluded even when a duration is named, e.g. "een uur voor het opstaan".
    if (afterEventWaking) return null
    return when {
        // The first matching branch wins. "anderhalf uur" must precede "half uur", which it
        // contains, and "twee uur" must precede plain "uur".
        raw.contains("direct") || raw.contains("meteen") || raw.contains("gelijk") -> 0
        raw.contains("anderhalf uur") || raw.contains("anderhalfuur") -> 90
        raw.contains("half uur") || raw.contains("halfuur") -> 30
        raw.contains("kwartier") -> 15
        raw.contains("twee uur") -> 120
        // Any "uur" gives 60, so "3 uur" yields 60, and the minutes rule is reached only without
        // "uur".
        raw.contains("uur") -> 60
        // For example, "20 minuten na opstaan" gives 20. Digits too large for an Int fall through
        // to 30.
        Regex("(\\d+)\\s*min").find(raw)?.groupValues?.get(1)?.toIntOrNull() != null ->
            Regex("(\\d+)\\s*min").find(raw)!!.groupValues[1].toInt()
        else -> 30
    }
}

/**
 * Matches anywhere in the text, so "7:30" inside a sentence counts.
 */
private val TIME_PATTERN = Regex("(\\d{1,2}):(\\d{2})")

/**
 * Parses an "H:MM" / "HH:MM" clock time from [text], or null when there is none. With several
 * times, [policy] picks the first, the last, or the midpoint of the first and the last.
 */
fun parseNlTime(text: String?, policy: RangePolicy = RangePolicy.END): java.time.LocalTime? {
    if (text == null || text.isBlank()) return null
    val matches = TIME_PATTERN.findAll(text).toList()
    if (matches.isEmpty()) return null
    fun timeAt(i: Int): java.time.LocalTime {
        val h = matches[i].groupValues[1]
        val m = matches[i].groupValues[2]
        // Out-of-range values are clamped: "25:70" becomes 23:59.
        return java.time.LocalTime.of(h.toInt().coerceIn(0, 23), m.toInt().coerceIn(0, 59))
    }
    // A single time is returned whatever the policy.
    if (matches.size == 1) return timeAt(0)
    return when (policy) {
        RangePolicy.START -> timeAt(0)
        RangePolicy.END -> timeAt(matches.size - 1)
        RangePolicy.MIDPOINT -> {
            val a = timeAt(0)
            val b = timeAt(matches.size - 1)
            val am = a.hour * 60 + a.minute
            val bm = b.hour * 60 + b.minute
            // This takes the midpoint of the minutes of the day, rounded down, and does not depend
            // on order. For 7:00 and 8:30, (420+510)/2=465 gives 7:45; for 23:00 and 1:00 it gives
            // 12:00.
            val mid = (minOf(am, bm) + maxOf(am, bm)) / 2
            java.time.LocalTime.of(mid / 60, mid % 60)
        }
    }
}
