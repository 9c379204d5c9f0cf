/*
 * Keeps Dutch and English phrase lists side by side. Each function picks the list for its language
 * through HostLanguage.pick, defaulting to HostLanguage.current as read at call time, and hands
 * that list with the seed to pickPhrase. forSeed builds on visualForSeed and puts the greeting for
 * the same language in front, so both parts come out in one language.
 */
package com.pritevo.app.wellness

import com.pritevo.app.proactive.pickPhrase

/**
 * The morning greeting and sleep/feeling questions, in Dutch and English, picked by a seed.
 */
object MorningGreeting {

    /**
     * Sleep questions used by visualForSeed and forSeed; ten entries, each translated at the same
     * position in VARIANTS_EN.
     */
    val VARIANTS = listOf(
        "Hoe heb je geslapen vannacht?",
        "Hoe was je nacht?",
        "Heb je lekker geslapen?",
        "Hoe was je slaap?",
        "Ben je uitgerust wakker geworden?",
        "Heb je goed kunnen slapen vannacht?",
        "En hoe was de nacht voor jou?",
        "Lekker geslapen?",
        "Heb je een beetje kunnen slapen?",
        "Was het een rustige nacht?",
    )

    /**
     * English counterpart of VARIANTS, ten entries in the same order, used when HostLanguage.pick
     * selects the English list.
     */
    val VARIANTS_EN = listOf(
        "How did you sleep last night?",
        "How was your night?",
        "Did you sleep well?",
        "How was your sleep?",
        "Did you wake up feeling rested?",
        "Were you able to sleep well last night?",
        "And how was the night for you?",
        "Did you sleep well?",
        "Did you manage to get a bit of sleep?",
        "Was it a peaceful night?",
    )

    /** The morning's FEELING question. */
    val FEELING_VARIANTS = listOf(
        "En hoe voel je je vanochtend?",
        "Hoe voel je je vandaag?",
        "En hoe gaat het verder met je vanochtend?",
        "Hoe is het met je, deze ochtend?",
        "En hoe voel je je nu?",
    )

    /**
     * English counterpart of FEELING_VARIANTS, five entries matching it line by line, used by
     * feelingQuestion.
     */
    val FEELING_VARIANTS_EN = listOf(
        "And how are you feeling this morning?",
        "How are you feeling today?",
        "And how are you getting on this morning?",
        "How are you, this morning?",
        "And how are you feeling now?",
    )

    /** A varied feeling prompt, picked by [seed]. */
    fun feelingQuestion(seed: Int, lang: String = com.pritevo.app.locale.HostLanguage.current): String =
        pickPhrase(com.pritevo.app.locale.HostLanguage.pick(FEELING_VARIANTS, FEELING_VARIANTS_EN, lang), seed)

    /** The "How did you sleep" question without the greeting. */
    fun visualForSeed(seed: Int, lang: String = com.pritevo.app.locale.HostLanguage.current): String =
        pickPhrase(com.pritevo.app.locale.HostLanguage.pick(VARIANTS, VARIANTS_EN, lang), seed)

    /** The sleep question with the greeting prepended. */
    fun forSeed(seed: Int, lang: String = com.pritevo.app.locale.HostLanguage.current): String =
        "${com.pritevo.app.locale.HostLanguage.pick("Goedemorgen! ", "Good morning! ", lang)}${visualForSeed(seed, lang)}"
}
