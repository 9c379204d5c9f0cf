package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.profile.readString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sleep check-in: a bedtime question and a next-day retrospective, both under
 * the wellbeing-questions consent scope.
 *
 * **Personalization:** evening routine, drink, and TV detail from the sleep
 * profile can be stored as context, and the evening routine is used to fill
 * personalized phrases that reference the user's own patterns.
 */
object SleepCheckTriggerSource {

    /** [[narea:content per_speech]] Bedtime check-in phrasing pool, one picked per scheduled fire. */
    internal val VARIATIONS = listOf(
        "Ga je al lekker slapen vanavond?",
        "Heb je zin om er zo eens in te kruipen?",
        "Is het al bijna tijd om te gaan rusten?",
        "Wordt het al een beetje tijd voor bed?",
        "Ga je vanavond op tijd naar bed?",
        "Kruip je straks lekker onder de dekens?",
        "Is het al bijna bedtijd?",
        "Ga je zo lekker slapen?",
        "Wordt het tijd om de dag af te sluiten?",
        "Heb je al zin om te gaan rusten?",
        "Ga je vanavond nog vroeg naar bed?",
        "Is het al tijd voor je nachtrust?",
        "Ga je zo lekker liggen?",
        "Sluit je de dag al af zo?",
    )

    /** English variant of [VARIATIONS]. */
    internal val VARIATIONS_EN = listOf(
        "Are you off to a good night's sleep tonight?",
        "Do you feel like turning in soon?",
        "Is it nearly time to get some rest?",
        "Is it getting close to bedtime?",
        "Are you going to bed on time tonight?",
        "Will you be snuggling under the covers soon?",
        "Is it nearly bedtime?",
        "Are you going to sleep soon?",
        "Is it time to wind down the day?",
        "Do you feel like getting some rest yet?",
        "Are you going to bed early tonight?",
        "Is it time for your night's rest?",
        "Are you going to lie down soon?",
        "Are you rounding off the day soon?",
    )

    /**
     * Next-day retrospective. Follows up on whether the user got a good
     * night's sleep.
     */
    internal val RETROSPECTIVE = listOf(
        "Heb je lekker geslapen gisteravond?",
        "Was je op tijd naar bed gegaan?",
        "Hoe heb je geslapen vannacht?",
        "Ben je goed in slaap gevallen?",
        "Heb je lekker gerust vannacht?",
        "Was het een goede nacht?",
        "Hoe was de nachtrust?",
        "Ben je goed uitgerust?",
        "Heb je genoeg geslapen?",
        "Was je moe gisteravond?",
        "Heb je goed kunnen slapen?",
        "Hoe was het slapen vannacht?",
        "Ben je lekker naar bed gegaan gisteravond?",
        "Heb je genoeg rust gehad?",
    )

    /** English variant of [RETROSPECTIVE]. */
    internal val RETROSPECTIVE_EN = listOf(
        "Did you sleep well last night?",
        "Did you get to bed on time?",
        "How did you sleep last night?",
        "Did you fall asleep easily?",
        "Did you get a good rest last night?",
        "Was it a good night?",
        "How was your night's rest?",
        "Are you well rested?",
        "Did you get enough sleep?",
        "Were you tired last night?",
        "Were you able to sleep well?",
        "How was your sleep last night?",
        "Did you go to bed feeling comfortable last night?",
        "Did you get enough rest?",
    )

    /**
     * **Personalized variants.** Templates with `{routine}` placeholder
     * that reference the user's evening routine detail for a more personal touch.
     */
    internal val PERSONALIZED_TEMPLATES = listOf(
        "Ga je zo lekker {routine} en dan naar bed?",
        "Wordt het weer {routine} vanavond?",
        "Tijd voor {routine} en dan slapen?",
    )

    /** English variant of [PERSONALIZED_TEMPLATES]. */
    internal val PERSONALIZED_TEMPLATES_EN = listOf(
        "Are you going to enjoy {routine} and then go to bed?",
        "Will it be {routine} again tonight?",
        "Time for {routine} and then sleep?",
    )

    /**
     * Picks a personalized template and fills `{routine}` with the
     * `evening_routine` value from [contextJson]. Returns `null` when there is
     * no context or no evening routine in it.
     */
    fun templateWithContext(
        contextJson: String?,
        phraseSeed: Int,
        lang: String = com.pritevo.app.locale.HostLanguage.current,
    ): String? {
        // Without stored context there is no routine to insert, so null signals that no
        // personalized phrase is available.
        if (contextJson == null) return null
        // Only evening_routine is used here; final_drink and tv_before_bed from buildContext are
        // stored but not read by this method.
        val routine = readString(contextJson, "evening_routine") ?: return null
        val pool = com.pritevo.app.locale.HostLanguage.pick(PERSONALIZED_TEMPLATES, PERSONALIZED_TEMPLATES_EN, lang)
        val template = pickPhrase(pool, phraseSeed)
        // The routine text is inserted as stored, untrimmed, at every {routine} occurrence. For
        // example, routine "thee drinken" with the third Dutch template gives "Tijd voor thee
        // drinken en dan slapen?".
        return template.replace("{routine}", routine)
    }

    /**
     * Extract relevant sleep context from the sleep profile JSON.
     * Returns a JSON object with available context fields, or `null` if empty.
     */
    fun buildContext(sleepJson: String?): String? {
        if (sleepJson == null) return null
        val routine = readString(sleepJson, "evening_routine")
        val drink = readString(sleepJson, "final_drink")
        val tv = readString(sleepJson, "tv_before_bed")
        // Only build context if there's something personalized
        if (routine == null && drink == null && tv == null) return null
        return buildJsonObject {
            // The key names match the sleep-profile keys, so templateWithContext can read
            // evening_routine back from this output with the same readString call.
            routine?.let { put("evening_routine", it) }
            drink?.let { put("final_drink", it) }
            tv?.let { put("tv_before_bed", it) }
        }.toString()
    }

    /** Build the `sleep_check` candidate for [scheduledAt]. */
    fun candidateFor(
        scheduledAt: Long,
        phraseSeed: Int,
        lang: String = com.pritevo.app.locale.HostLanguage.current,
    ): TriggerCandidate {
        // The lang value selects either the Dutch or the English pool, so both pools must stay in
        // step when phrases are added.
        val pool = com.pritevo.app.locale.HostLanguage.pick(VARIATIONS, VARIATIONS_EN, lang)
        val phrase = pickPhrase(pool, phraseSeed)
        return TriggerCandidate(
            id = "sleep_check_$scheduledAt",
            category = ConsentScope.WELLBEING_QUESTIONS,
            sourceType = TriggerSourceType.SLEEP_CHECK,
            sourceReferenceId = "sleep_check",
            title = com.pritevo.app.locale.HostLanguage.pick("Bedtijd", "Bedtime", lang),
            spokenMessage = phrase,
            visualMessage = phrase,
            scheduledAt = scheduledAt,
            null,
            priority = Priority.P3,
            false,
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis(),
        )
    }

    /** Next-day retrospective check-in. */
    fun retrospectiveCandidateFor(
        scheduledAt: Long,
        phraseSeed: Int,
        lang: String = com.pritevo.app.locale.HostLanguage.current,
    ): TriggerCandidate {
        val pool = com.pritevo.app.locale.HostLanguage.pick(RETROSPECTIVE, RETROSPECTIVE_EN, lang)
        val phrase = pickPhrase(pool, phraseSeed)
        return TriggerCandidate(
            id = "sleep_retro_$scheduledAt",
            category = ConsentScope.WELLBEING_QUESTIONS,
            sourceType = TriggerSourceType.SLEEP_CHECK,
            sourceReferenceId = "sleep_check",
            title = com.pritevo.app.locale.HostLanguage.pick("Nachtrust", "Night's rest", lang),
            spokenMessage = phrase,
            visualMessage = phrase,
            scheduledAt = scheduledAt,
            null,
            priority = Priority.P3,
            false,
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis(),
        )
    }
}
