package com.pritevo.app.proactive

import java.time.LocalTime
import java.util.Locale

/**
 * What the user's reply to a wake prompt means.
 */
sealed interface WakeResponse {
    /** "Ik sta op" — the user is up. */
    data object Awake : WakeResponse

    /**
     * "Nog even" — snooze for [minutes]. [untilClock] is set when the user named an
     * actual clock time ("tot elf uur").
     */
    data class Snooze(val minutes: Int, val untilClock: LocalTime? = null) : WakeResponse

    /** Anything else. */
    data object Unrecognised : WakeResponse

    companion object {
        /** Hard ceiling on any single snooze step. */
        const val MAX_SNOOZE_MINUTES = 120

        /** "nog even" without a stated duration. */
        const val VAGUE_SNOOZE_MINUTES = 10

        private val AWAKE_PHRASES = listOf(
            "ik sta op", "ik ben op", "ik ben wakker", "ik kom eruit",
            "sta al op", "ik ga eruit", "ben wakker", "goedemorgen narea",
            "ik stap eruit",
        )

        // A bare "even" is not here: it is a filler word ("kom eens even kijken").
        // The compound "nog even" still snoozes.
        private val VAGUE_SNOOZE_PHRASES = listOf(
            "nog even", "straks", "zo meteen", "zo dadelijk",
            "later", "nog niet", "laat me met rust", "nog eventjes",
        )

        // Words about sleeping or resting.
        private val SLEEP_WORDS = listOf(
            "slaap", "slapen", "liggen", "blijf", "bed", "doorslapen",
            "snooze", "rust", "wakker maken",
        )

        /** Spelled-out small numbers → their value. */
        private val NUMBER_WORDS = mapOf(
            "een" to 1, "één" to 1, "twee" to 2, "drie" to 3, "vier" to 4, "vijf" to 5,
            "zes" to 6, "zeven" to 7, "acht" to 8, "negen" to 9, "tien" to 10, "elf" to 11,
            "twaalf" to 12, "vijftien" to 15, "twintig" to 20, "vijfentwintig" to 25,
            "dertig" to 30, "veertig" to 40, "vijfenveertig" to 45,
        )

        private val DIGITS = Regex("\\d+")
        private val HOUR = "(\\d{1,2}|een|één|twee|drie|vier|vijf|zes|zeven|acht|negen|tien|elf|twaalf)"
        // "nog" followed, within at most two words, by a duration.
        private val SNOOZE_INTRO = Regex(
            "\\bnog\\s+(?:[\\w']+\\s+){0,2}?" +
            "(?:(?:\\d+|een|twee|drie|vier|vijf|zes|zeven|acht|negen|tien|elf|twaalf|vijftien|twintig|dertig)" +
            "\\s*(?:minuut|minuten|minuutje|minuutjes|min\\b|uur|uurtje|uurtjes)|kwartier|half\\s*uur|halfuur|anderhalf)"
        )
        // A duration such as "tien minuten", "een uurtje", "kwartier" or "half uur".
        private val DURATION_PHRASE = Regex(
            "(?:(?:\\d+|een|één|twee|drie|vier|vijf|zes|zeven|acht|negen|tien|elf|twaalf|vijftien|twintig|dertig)" +
            "\\s*(?:minuut|minuten|minuutje|minuutjes|min\\b|uur|uurtje|uurtjes)" +
            "|kwartier|half\\s*uur|halfuur|anderhalf)"
        )
        // Words that tie a duration to a moment ("over een uur", "tot", "hoe laat").
        private val MOMENT_MARKER = Regex(
            "\\b(?:over|om|tot|na|hoe\\s+laat)\\b|\\bis het\\b|\\bhet is\\b"
        )
        // Spelled-out clock hours.
        private val HOUR_WORDS = mapOf(
            "een" to 1, "één" to 1, "twee" to 2, "drie" to 3, "vier" to 4, "vijf" to 5,
            "zes" to 6, "zeven" to 7, "acht" to 8, "negen" to 9, "tien" to 10,
            "elf" to 11, "twaalf" to 12,
        )
        /**
         * Accepts both "7:30" and "7.30".
         */
        private val CLOCK_DIGITS = Regex("\\b(\\d{1,2})[:.](\\d{2})\\b")
        private val CLOCK_HALF = Regex("\\bhalf\\s+(\\d{1,2}|een|één|twee|drie|vier|vijf|zes|zeven|acht|negen|tien|elf|twaalf)\\b")
        private val CLOCK_QUARTER = Regex("\\bkwart\\s+(voor|over)\\s+(\\d{1,2}|een|één|twee|drie|vier|vijf|zes|zeven|acht|negen|tien|elf|twaalf)\\b")
        private val CLOCK_HOUR = Regex("\\bom\\s+(\\d{1,2}|een|één|twee|drie|vier|vijf|zes|zeven|acht|negen|tien|elf|twaalf)\\s+uur\\b")

        /**
         * Digits are parsed first, then the spelled-out hour words, including "één".
         */
        private fun hourOf(word: String): Int? = word.toIntOrNull() ?: HOUR_WORDS[word]

        /** The clock time a spoken phrase names, or null. */
        internal fun clockTime(t: String): LocalTime? {
            // Digit times are tried first. An out-of-range value such as "25:00" falls through to
            // the spoken patterns.
            CLOCK_DIGITS.find(t)?.let {
                val h = it.groupValues[1].toInt(); val m = it.groupValues[2].toInt()
                if (h in 0..23 && m in 0..59) return LocalTime.of(h, m)
            }
            // Dutch "half" names the half hour before the next hour, so "half een" gives 00:30.
            CLOCK_HALF.find(t)?.let { hourOf(it.groupValues[1])?.takeIf { h -> h in 1..12 }
                ?.let { h -> return LocalTime.of((h - 1) % 24, 30) } }   // "half elf" = 10:30
            CLOCK_QUARTER.find(t)?.let {
                // An hour outside 1..12 skips to the next pattern instead of returning null.
                val h = hourOf(it.groupValues[2])?.takeIf { v -> v in 1..12 } ?: return@let
                // "kwart voor acht" gives 07:45 and "kwart over acht" gives 08:15. Spelled hours
                // only reach 12, so they always land before noon.
                return if (it.groupValues[1] == "voor") LocalTime.of((h - 1) % 24, 45)
                       else LocalTime.of(h % 24, 15)
            }
            // Unlike half and quarter, "om N uur" accepts 0..23, so "om 14 uur" works.
            CLOCK_HOUR.find(t)?.let { hourOf(it.groupValues[1])?.takeIf { h -> h in 0..23 }
                ?.let { h -> return LocalTime.of(h, 0) } }
            return null
        }

        /**
         * Whether a reply counts as "awake": an answer turn to a morning wake whose text
         * was not recognised, when voice identity verifies the speaker, or when identity
         * is unknown and there was real speech.
         */
        fun countsAsAwake(
            sourceType: TriggerSourceType,
            parsed: WakeResponse,
            kind: HostTurnKind?,
            speakerVerified: Boolean?,
            speechEvidence: Boolean,
        ): Boolean =
            sourceType == TriggerSourceType.MORNING_WAKE && parsed == WakeResponse.Unrecognised
                && kind == HostTurnKind.ANSWER
                && (speakerVerified == true || (speakerVerified == null && speechEvidence))

        /**
         * `nowMinuteOfDay` is the current time as minutes of the day. A named clock time
         * becomes a snooze until that moment; otherwise a duration or vague phrase is used.
         */
        fun parse(
            transcript: String?,
            nowMinuteOfDay: Int = java.time.LocalTime.now().let { it.hour * 60 + it.minute },
        ): WakeResponse {
            // Null, empty or whitespace-only input is Unrecognised.
            val t = transcript?.lowercase()?.trim().orEmpty()
            if (t.isBlank()) return Unrecognised

            // Any signal of being up counts; checked before snoozes so "ik sta op, nog even
            // appjes kijken" doesn't snooze.
            if (AWAKE_PHRASES.any { t.contains(it) }) return Awake

            // A clock time only counts when the sentence has a clock cue.
            if (CLOCK_CUE.containsMatchIn(t)) {
                // At 07:30 (450), "wek me om 9 uur" gives 540 - 450 = 90, so Snooze(90, 09:00). At
                // 06:00 the 180 is capped to 120, but untilClock stays 09:00. A time earlier than
                // now is not moved to tomorrow.
                clockTime(t)?.let { at ->
                    val delta = at.hour * 60 + at.minute - nowMinuteOfDay
                    // Already past that moment today → no usable snooze.
                    return if (delta > 0) Snooze(delta.coerceAtMost(MAX_SNOOZE_MINUTES), at)
                           else Unrecognised
                }
            }

            val minutes = explicitMinutes(t)
            if (minutes != null) {
                // The "nog ... tien minuten" form counts as sleepy even without a sleep word.
                val sleepy = SLEEP_WORDS.any { it in t } ||
                    VAGUE_SNOOZE_PHRASES.any { it in t } || SNOOZE_INTRO.containsMatchIn(t)
                // coerceIn turns "0 minuten" into a 1-minute snooze.
                if (sleepy) return Snooze(minutes.coerceIn(1, MAX_SNOOZE_MINUTES), null)
                // A duration without sleep words only counts when it isn't tied to a moment.
                if (DURATION_PHRASE.containsMatchIn(t) && !MOMENT_MARKER.containsMatchIn(t)) {
                    return Snooze(minutes.coerceIn(1, MAX_SNOOZE_MINUTES), null)
                }
                return Unrecognised   // number without sleep context
            }
            // No number: a vague snooze phrase or sleep word gets the default snooze.
            if (VAGUE_SNOOZE_PHRASES.any { it in t } || SLEEP_WORDS.any { it in t }) {
                return Snooze(VAGUE_SNOOZE_MINUTES, null)
            }
            return Unrecognised
        }

        /** A clock cue gates clock detection — without one, a clock time is ignored. */
        private val CLOCK_CUE = Regex("\\b(?:pas|nog geen|gewekt|wekken|wekker|wek me|bekken|wekke|dekken|wakker|opstaan|afgesproken|slapen|liggen)\\b")

        /** Minutes from an explicit duration phrase, or null if the text hasn't got one. */
        private fun explicitMinutes(t: String): Int? {
            // "kwartier" wins over any other duration in the same sentence.
            if ("kwartier" in t) return 15
            // Checked before "half uur" because "anderhalf uur" also contains "half uur".
            if ("anderhalf uur" in t || "anderhalfuur" in t) return 90
            if ("half uur" in t || "halfuur" in t || "half uurtje" in t) return 30

            // Only the first run of digits counts, and digits win over spelled-out numbers.
            DIGITS.find(t)?.let { m ->
                m.value.toIntOrNull()?.let { n ->
                    return if (isHours(t, m.range.last)) n * 60 else n
                }
            }
            // Map order, not sentence order, decides which word wins, and only whole words
            // match, so the first entry found as a word in the text is used.
            for ((word, n) in NUMBER_WORDS) {
                val idx = Regex("(?<![\\p{L}\\d])" + word + "(?![\\p{L}\\d])").find(t)?.range?.first ?: -1
                if (idx >= 0) return if (isHours(t, idx + word.length - 1)) n * 60 else n
            }
            return null
        }

        // The unit is whichever of uur/minu comes first after the number — not first
        // in the sentence.
        private fun isHours(t: String, numberEnd: Int): Boolean {
            // When the number ends the text, numberEnd + 1 equals the length and the unit search
            // gets an empty string.
            val after = t.substring((numberEnd + 1).coerceAtMost(t.length))
            val minutes = after.indexOf("minu")
            // Because "uurtje" contains "uur", this is the position of the first "uur" after the
            // number.
            val hours = listOf(after.indexOf("uur"), after.indexOf("uurtje"))
                .filter { it >= 0 }.minOrNull() ?: -1
            // "tien minuten of een uur": "minu" comes before "uur" after "tien", so it counts as
            // 10 minutes, not 600.
            return hours >= 0 && (minutes < 0 || hours < minutes)
        }

        /**
         * Did the user ask to be left alone ("niet meer wekken", "laat me slapen")
         * rather than answer the prompt?
         */
        fun asksForQuiet(transcript: String?): Boolean {
            // Null means no request for quiet. The text is not trimmed because matching is by
            // substring.
            val t = transcript?.lowercase() ?: return false
            return QUIET.containsMatchIn(t)
        }

        /**
         * A bare "met rust" anywhere in the text is enough to match.
         */
        private val QUIET = Regex(
            "niet meer (te )?(melden|wekken|storen|lastig ?vallen)" +
            "|hoeft me niet (meer )?(te )?(melden|wekken|storen)" +
            "|stoor me niet|niet storen|met rust" +
            "|laat me (maar )?(even )?(slapen|liggen|met rust)"
        )
    }
}
