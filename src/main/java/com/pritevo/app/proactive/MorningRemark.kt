package com.pritevo.app.proactive

import com.pritevo.app.locale.HostLanguage

/**
 * Decides whether a morning message gets its optional remark — and what the
 * remark says. One pure, tested decision point; the composer just applies it.
 */
object MorningRemark {
    // A leading Dutch or English salutation such as "Goedemorgen <name>!" or "Hello <name>!",
    // up to and including its exclamation mark and the whitespace after it.
    private val OPENING_GREETING = Regex(
        "^\\s*(goedemorgen|goedemiddag|goedenavond|goedenacht|hallo|hoi|" +
            "good morning|good afternoon|good evening|good night|hello|hi)\\b[^!?.]{0,30}!\\s*",
        RegexOption.IGNORE_CASE,
    )

    /**
     * A message must never greet twice. Strips a leading salutation so a remark can open the
     * message, and capitalizes what remains; if nothing else would remain, keep the message untouched.
     */
    fun stripGreeting(message: String): String {
        // The pattern is anchored at the start and allows at most 30 characters between the
        // salutation word and its "!". So "Goedemorgen Anna! Tijd om op te staan." becomes "Tijd
        // om op te staan.", while a longer run before the "!" is left in place.
        val stripped = OPENING_GREETING.replaceFirst(message, "")
        // A message that is nothing but the greeting is returned as is, so the result is never
        // empty.
        if (stripped.isBlank()) return message
        // After stripping, the text may begin with a lowercase letter, and it now opens the
        // message.
        return stripped.replaceFirstChar { it.uppercase() }
    }

    /** The remark line for the night's signals, or null when there is nothing to remark. */
    fun forSignals(
        sleepMissed: Boolean,
        hadNighttimeActivity: Boolean,
        lang: String = HostLanguage.current,
    ): String? = when {
        // The combined case must come first; otherwise the plain sleepMissed branch would catch it
        // and drop the rest line.
        sleepMissed && hadNighttimeActivity -> HostLanguage.pick(
            "Ik miste je gisteren rond bedtijd. Ik hoop dat je nog wat hebt kunnen rusten.",
            "I missed you around bedtime yesterday. I hope you managed to get some rest.",
            lang,
        )
        sleepMissed -> HostLanguage.pick(
            "Ik miste je gisteren rond bedtijd.",
            "I missed you around bedtime yesterday.",
            lang,
        )
        hadNighttimeActivity -> HostLanguage.pick(
            "Ik hoop dat je nog wat hebt kunnen rusten.",
            "I hope you managed to get some rest.",
            lang,
        )
        else -> null
    }

    /**
     * Insert the remark after the opening morning greeting so the greeting stays first;
     * without such a greeting the remark goes in front of the message.
     */
    fun weave(message: String, remark: String): String {
        // This is the first "! " in the message, or -1 when there is none. -1 falls outside 1..24,
        // so it counts as no greeting.
        val greetingEnd = message.indexOf("! ")
        val startsWithGreeting = (message.startsWith("Goedemorgen", ignoreCase = true) ||
            message.startsWith("Good morning", ignoreCase = true)) &&
            greetingEnd in 1..24
        return if (startsWithGreeting) {
            // Example: for "Good morning Sam! It is seven.", greetingEnd is 16. The result is
            // "Good morning Sam! <remark> It is seven."; the +2 skips "! " so the spacing stays
            // single.
            message.substring(0, greetingEnd + 1) + " " + remark + " " + message.substring(greetingEnd + 2)
        } else {
            remark + " " + message
        }
    }
}
