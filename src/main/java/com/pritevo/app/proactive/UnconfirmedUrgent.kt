package com.pritevo.app.proactive

import java.util.HashMap
import java.util.LinkedHashSet

/**
 * Shared policy for the "unconfirmed urgent item" escalation.
 *
 * Rules:
 * - Per check, the same normalised text escalates at most once and at most
 *   [MAX_PER_CHECK] distinct items escalate (flood guard).
 */
object UnconfirmedUrgent {
    const val CHECK_TYPE = "VOICE_UNCONFIRMED_URGENT"

    /** Maximum distinct items escalated in one check (flood guard). */
    const val MAX_PER_CHECK = 3

    data class Escalation(
        val checkType: String,
        // Name of the escalated source type.
        val subject: String,
    )

    /** Escalation for an unconfirmed item of the given source type. */
    fun escalationFor(source: TriggerSourceType): Escalation = Escalation(checkType = CHECK_TYPE, subject = source.name)

    /**
     * Guard: dedupe by normalised text and cap per check, keyed by check id.
     */
    class Dedupe {
        /**
         * Entries are never removed here, so the map keeps one set per check id ever seen.
         */
        private val seen = HashMap<String, MutableSet<String>>()

        @Synchronized
        fun shouldEscalate(checkId: String, text: String): Boolean {
            val key = normalise(text)
            // Text made only of punctuation or whitespace normalises to empty and never escalates.
            if (key.isEmpty()) return false
            val set = seen.getOrPut(checkId) { LinkedHashSet() }
            // The duplicate check comes before the cap. After three distinct texts, a fourth
            // distinct text is refused.
            if (key in set || set.size >= MAX_PER_CHECK) return false
            set.add(key)
            return true
        }

        /**
         * Runs of non-letters and non-digits become one space. For example, "Pill, NOW!" and "pill
         * now" both become "pill now".
         */
        private fun normalise(text: String): String = text.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }
}
