package com.pritevo.app.medication

import java.time.LocalTime
import kotlin.math.abs

/**
 * How a spoken "ik heb net mijn pil genomen" becomes a recorded dose — naming the
 * specific medication when one was named, and naming the dose slot.
 *
 * Two questions, answered cautiously. *Which* medication: if exactly one of the
 * person's active medications is named, that's the one; if several could be meant and
 * nothing said goes beyond the generic "pil"/"medicijn", Nárea names **none** rather
 * than guess. *Which dose*: the one in the slot the person stated, if any; otherwise the
 * most recent dose already begun; otherwise the next upcoming one.
 */
object SpokenIntake {

    /**
     * To which medication, if any, does the person's words refer? [spoken] is the raw
     * transcript; [candidates] the medications listed for them today.
     */
    fun resolve(spoken: String, candidates: List<Medication>): Medication? {
        if (candidates.isEmpty()) return null
        val said = normalise(spoken)
        if (said.isNotBlank()) {
            val named = candidates.filter { m ->
                val tokens = normalise(m.name).substringBefore(" ")
                // Only the name's first word is compared, in either direction: it may appear in
                // the transcript, or contain the whole transcript.
                tokens.isNotBlank() && (said.contains(tokens) || tokens.contains(said))
            }
            if (named.size == 1) return named.single()
            // Several matches return null here, bypassing the generic fallback.
            if (named.size > 1) return null // ambiguous among named — name none.
        }
        // Nothing (or nothing unambiguous) was named. A "pil"/"medicijn"-style reference
        // is fine when there's exactly one candidate to mean; otherwise Nárea doesn't guess.
        val isGeneric = said.isBlank() || GENERIC.containsMatchIn(said)
        return if (isGeneric && candidates.size == 1) candidates.single() else null
    }

    /**
     * The time the person said they took it, parsed from [hhmm]. A morning reading is
     * also tried twelve hours later; readings after [now] are dropped, and of the rest
     * the one closest to [scheduledSlot] wins. Null when nothing usable remains.
     */
    fun statedTime(hhmm: String, scheduledSlot: LocalTime, now: LocalTime): LocalTime? {
        val parsed = runCatching { LocalTime.parse(hhmm.trim()) }.getOrNull() ?: return null
        val readings = buildList {
            add(parsed)
            // "07:30" with slot 19:00 and now 20:00 gives 07:30 and 19:30; 19:30 wins.
            if (parsed.hour < 12) add(parsed.plusHours(12))
        }.filter { !it.isAfter(now) }
        if (readings.isEmpty()) return null
        // Distance is within one day; it does not wrap past midnight.
        return readings.minByOrNull { abs(it.toSecondOfDay() - scheduledSlot.toSecondOfDay()) }
    }

    /**
     * Dose amounts like "500 mg" are removed first, so the unit can't survive as a stray word.
     */
    private fun normalise(text: String): String = text
        .lowercase()
        .replace(Regex("""\d+\s*(mg|mcg|ml|g|ie)\b"""), " ")
        .replace(Regex("""[^\p{L}\s]"""), " ")
        .replace(Regex("""\s+"""), " ")
        .trim()

    /**
     * Which dose the intake belongs to: the one in [statedSlot] if given and present,
     * else the latest of [begun], else the earliest of [upcoming].
     */
    fun doseFor(begun: List<DoseKey>, upcoming: List<DoseKey>, statedSlot: LocalTime?): DoseKey? {
        if (statedSlot != null) {
            // Matches slot time only, ignoring date; begun doses are checked before upcoming ones.
            val key = (begun + upcoming).firstOrNull { it.slot == statedSlot }
            if (key != null) return key
        }
        val latestBegun = begun.maxWithOrNull(compareBy<DoseKey> { it.date }.thenBy { it.slot })
        if (latestBegun != null) return latestBegun
        return upcoming.minWithOrNull(compareBy<DoseKey> { it.date }.thenBy { it.slot })
    }

    /**
     * Matched against normalised text; the pronouns "ze", "die" and "het" also count as generic.
     */
    private val GENERIC = Regex("""\b(pil|pillen|tablet|tabletten|medicijn|medicijnen|medicatie|ze|die|het)\b""")
}
