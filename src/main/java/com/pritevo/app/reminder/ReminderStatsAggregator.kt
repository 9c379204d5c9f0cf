package com.pritevo.app.reminder

import java.time.Instant
import java.time.ZoneId

/**
 * Computes per-day-per-category reminder stats from a flat
 * source list.
 *
 * Sources whose type is not a valid category are skipped; the rest are
 * folded into ReminderStatRow buckets keyed by (day, category), with the
 * day taken in the given zone. Rows are sorted by day, then category.
 */
object ReminderStatsAggregator {

    fun aggregate(
        sources: List<ReminderStatSource>,
        zone: ZoneId,
    ): List<ReminderStatRow> {
        val acc = LinkedHashMap<Pair<String, String>, IntArray>()  // [day, category] -> counts
        for (s in sources) {
            if (!CATEGORY.matches(s.sourceType)) continue
            val day = Instant.ofEpochMilli(s.scheduledAt)
                .atZone(zone).toLocalDate().toString()
            val key = day to s.sourceType
            val counts = acc.getOrPut(key) { IntArray(7) }
            // Every valid source counts as scheduled, whatever its status.
            counts[0]++  // scheduled
            when (s.status) {
                "DELIVERED" -> {
                    // Only RESOLVED and TIMED_OUT add more; a null or other lastState counts as
                    // delivered only. Any non-snooze action, null included, counts as answered.
                    counts[1]++
                    when (s.lastState) {
                        "RESOLVED" -> when (s.lastAction) {
                            in SNOOZE_ACTIONS -> counts[3]++
                            else -> counts[2]++
                        }
                        "TIMED_OUT" -> counts[4]++
                    }
                }
                "EXPIRED" -> counts[5]++
                "SUPPRESSED" -> counts[6]++
            }
        }
        return acc.entries
            .sortedWith(compareBy({ it.key.first }, { it.key.second }))
            .map { (k, c) ->
                ReminderStatRow(
                    day = k.first,
                    category = k.second,
                    scheduled = c[0],
                    delivered = c[1],
                    answered = c[2],
                    snoozed = c[3],
                    missed = c[4],
                    expired = c[5],
                    suppressed = c[6],
                )
            }
    }

    /**
     * Start of the calendar day days-1 before now, so today counts: days=7 covers today and the
     * six days before.
     */
    fun windowStart(now: Instant, zone: ZoneId, days: Int): Long =
        now.atZone(zone)
            .toLocalDate()
            .minusDays((days - 1).toLong())
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()

    private val SNOOZE_ACTIONS = setOf("trigger.snooze", "voice.snooze")
    /**
     * Two to forty uppercase letters or underscores, starting with a letter.
     */
    private val CATEGORY = Regex("^[A-Z][A-Z_]{1,39}$")
}
