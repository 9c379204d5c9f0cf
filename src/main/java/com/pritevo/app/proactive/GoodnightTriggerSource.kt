/*
 * Builds the goodnight trigger. sentenceFor uses the seed to pick a phrase from the plain or named
 * list for the chosen language and fills in the host name. candidateFor wraps that sentence in a
 * pending P4 TriggerCandidate that stays valid for ninety minutes. The language defaults to
 * HostLanguage.current, read at each call.
 */
package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage

/**
 * Goodnight trigger in the host's own language: a seeded choice from the
 * phrase lists, personalised with the host's name when one is known.
 */
object GoodnightTriggerSource {

    internal val VARIATIONS = listOf(
        "Welterusten, slaap lekker.",
        "Ik ga er ook uit. Welterusten, slaap zacht.",
        "Slaap lekker vannacht. Tot morgenochtend.",
        "Welterusten. Ik ben er morgen weer.",
        "Fijne nacht. Slaap lekker."
    )
    /**
     * Each entry carries the {name} placeholder that sentenceFor replaces. The named lists hold
     * three phrases and the plain lists hold five, so the same seed may give a different phrase
     * once a name is known.
     */
    internal val VARIATIONS_WITH_NAME = listOf(
        "Welterusten {name}, slaap lekker.",
        "Slaap lekker {name}. Tot morgenochtend.",
        "Welterusten {name}. Ik ben er morgen weer."
    )
    internal val VARIATIONS_EN = listOf(
        "Good night, sleep well.",
        "I am turning in too. Good night, sleep tight.",
        "Sleep well tonight. See you in the morning.",
        "Good night. I will be here again tomorrow.",
        "Have a lovely night. Sleep well."
    )
    internal val VARIATIONS_WITH_NAME_EN = listOf(
        "Good night {name}, sleep well.",
        "Sleep well {name}. See you in the morning.",
        "Good night {name}. I will be here again tomorrow."
    )

    /**
     * A blank or whitespace-only name uses the plain lists, which have no placeholder to fill.
     */
    fun sentenceFor(hostName: String, phraseSeed: Int, lang: String = HostLanguage.current): String = if (hostName.isBlank()) {
        pickPhrase(HostLanguage.pick(VARIATIONS, VARIATIONS_EN, lang), phraseSeed)
    } else {
        pickPhrase(HostLanguage.pick(VARIATIONS_WITH_NAME, VARIATIONS_WITH_NAME_EN, lang), phraseSeed).replace("{name}", hostName)
    }

    /**
     * The id depends only on scheduledAt, so two candidates for the same moment share an id.
     */
    fun candidateFor(hostName: String, scheduledAt: Long, phraseSeed: Int, lang: String = HostLanguage.current): TriggerCandidate {
        val spoken = sentenceFor(hostName, phraseSeed, lang)
        // validUntil is ninety minutes later: a scheduledAt of 1,000,000 gives 6,400,000. The
        // spoken text also serves as the visual message.
        return TriggerCandidate(
            id = "goodnight_$scheduledAt",
            category = ConsentScope.WELLBEING_QUESTIONS,
            sourceType = TriggerSourceType.GOODNIGHT,
            sourceReferenceId = "goodnight",
            title = HostLanguage.pick("Welterusten", "Good night", lang),
            spokenMessage = spoken,
            visualMessage = spoken,
            scheduledAt = scheduledAt,
            validUntil = scheduledAt + 90 * 60_000L,
            priority = Priority.P4,
            requiresExactTiming = false,
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis()
        )
    }
}
