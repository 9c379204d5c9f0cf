package com.pritevo.app.companion

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Parses a free-text alarm time (Dutch-leaning, deterministic, offline) into the next occurrence of
 * that wall-clock time. Accepts:
 *  - ISO "2026-07-03T07:04" / "2026-07-03 07:04" / "2026-07-03T07:04:00+02:00" (date-pinned; the
 *    zone/offset part is ignored — we treat the wall time as local)
 *  - "17:30", "17.30", "7:04", "09", "9u", "9 uur", "21uur"
 *  - "half negen" (08:30), "kwart over negen" (09:15), "kwart voor negen" (08:45)
 *
 * null when nothing alarm-like is found. Pure (deterministic `now` injected).
 */
object AlarmTimeParser {

    private val ISO = Regex("""^(\d{4}-\d{2}-\d{2})[T ](\d{1,2}):(\d{2})(?::(\d{2}))?(?:\.\d+)?(?:Z|[+-]\d{2}:?\d{2})?$""", RegexOption.IGNORE_CASE)
    private val CLOCK = Regex("""^(\d{1,2})[:.](\d{2})(?::(\d{2}))?$""")
    private val HOUR_ONLY = Regex("""^(\d{1,2})\s*(?:u|uur|h)?$""")
    private val HALF = Regex("""^half\s+(\S+?)(?:\s*(?:u|uur))?$""")
    private val KWART = Regex("""^kwart\s+(voor|over)\s+(\S+?)(?:\s*(?:u|uur))?$""")

    private val WORDS = mapOf(
        "een" to 1, "één" to 1, "twee" to 2, "drie" to 3, "vier" to 4, "vijf" to 5,
        "zes" to 6, "zeven" to 7, "acht" to 8, "negen" to 9, "tien" to 10,
        "elf" to 11, "twaalf" to 12,
    )

    /** @return the next local occurrence (>= [now]) of the alarm time, or null if unparseable. */
    fun parse(raw: String, now: LocalDateTime): LocalDateTime? {
        // Lowercasing lets the word patterns and WORDS lookups match any capitalisation.
        val s = raw.trim().lowercase()
        if (s.isEmpty()) return null

        ISO.matchEntire(s)?.let { m ->
            val date = runCatching { LocalDate.parse(m.groupValues[1]) }.getOrNull() ?: return null
            val h = m.groupValues[2].toInt(); val min = m.groupValues[3].toInt()
            // Seconds are optional, and an absent group is an empty string, so it defaults to 0.
            val sec = m.groupValues[4].ifEmpty { "0" }.toInt()
            val t = time(h, min, sec) ?: return null
            val thePast = LocalDateTime.of(date, t)
            // A pinned past ISO moment means "that exact wall-clock on its date" — if it's already
            // passed, roll to the next occurrence of that time (same correction as a bare clock).
            return if (thePast.isBefore(now)) nextOccurrence(t, now) else thePast
        }

        CLOCK.matchEntire(s)?.let { m ->
            val h = m.groupValues[1].toInt(); val min = m.groupValues[2].toInt()
            val sec = m.groupValues[3].ifEmpty { "0" }.toInt()
            return time(h, min, sec)?.let { nextOccurrence(it, now) }
        }

        HOUR_ONLY.matchEntire(s)?.let { m ->
            return time(m.groupValues[1].toInt(), 0, 0)?.let { nextOccurrence(it, now) }
        }

        HALF.matchEntire(s)?.let { m ->
            val h = hourOf(m.groupValues[1]) ?: return null
            // "Half" names the coming hour: "half negen" is 8:30. mod(24) wraps hour 0, so "half
            // 0" gives 23:30.
            return time((h - 1).mod(24), 30, 0)?.let { nextOccurrence(it, now) }
        }

        KWART.matchEntire(s)?.let { m ->
            val h = hourOf(m.groupValues[2]) ?: return null
            // "voor" counts back from the named hour (09 gives 08:45); "over" stays on it (09:15).
            val t = if (m.groupValues[1] == "voor") time((h - 1).mod(24), 45, 0) else time(h, 15, 0)
            return t?.let { nextOccurrence(it, now) }
        }

        return null
    }

    /**
     * Digits are accepted as well as words, so "half 9" works. Words only cover 1 to 12, so these
     * forms never produce afternoon hours.
     */
    private fun hourOf(word: String): Int? =
        (WORDS[word] ?: word.toIntOrNull())?.takeIf { it in 0..23 }

    /**
     * Out-of-range input such as "25:00" or "9:60" yields null rather than an exception.
     */
    private fun time(h: Int, m: Int, s: Int): LocalTime? =
        if (h in 0..23 && m in 0..59 && s in 0..59) LocalTime.of(h, m, s) else null

    /** The first occurrence of [t] that is on/after [now] (today if still ahead, else tomorrow). */
    private fun nextOccurrence(t: LocalTime, now: LocalDateTime): LocalDateTime {
        val today = now.toLocalDate()
        // The comparison is strict, so a time equal to now stays today and returns now itself.
        val date = if (t.isBefore(now.toLocalTime())) today.plusDays(1) else today
        return LocalDateTime.of(date, t)
    }
}
