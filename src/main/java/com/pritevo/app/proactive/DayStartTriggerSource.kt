package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

/**
 * Maakt de ochtend-begroeting ("Goedemorgen! Wilt u uw dagoverzicht horen?").
 *
 * Twee varianten:
 *  - Gewoon: "Goedemorgen! Wilt u uw dagoverzicht horen?"
 *  - Na een onopgeloste welzijnszorg: warmere inleiding die checkt hoe het gaat.
 *    "Goedemorgen! Voelt u zich vandaag weer wat beter? En wilt u uw dagoverzicht horen?"
 */
object DayStartTriggerSource {

    /**
     * Bouw de [TriggerCandidate] voor een dagstart.
     *
     * @param preferredTime Voorkeurstijd.
     * @param date          Doeldatum.
     * @param hasUnresolvedWellbeingConcern  Als true: gebruik een warmere inleiding die checkt
     *   hoe het gaat voordat we het overzicht aanbieden. Voorbeeld: "Goedemorgen! Voelt u zich
     *   vandaag weer wat beter? En wilt u uw dagoverzicht horen?" Default false (gewone ochtendteksten).
     * @param lang Gebruikerstaal voor de gesproken/getoonde zinnen ([HostLanguage]); default = de live taal.
     */
    fun candidateFor(
        preferredTime: LocalTime,
        date: LocalDate,
        hasUnresolvedWellbeingConcern: Boolean = false,
        lang: String = HostLanguage.current,
    ): TriggerCandidate {
        // Uses the system zone, not a passed-in one. If preferredTime falls in a DST gap, atZone
        // moves it later by the length of the gap.
        val scheduledAt = date
            .atTime(preferredTime)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()

        // Only the wellbeing phrase contains its own greeting. The title therefore adds "Good
        // morning!" just for the plain variant, and spokenPrompt never repeats it.
        val contextPhrase = if (hasUnresolvedWellbeingConcern) {
            HostLanguage.pick(
                "Goedemorgen! Voelt u zich vandaag weer wat beter? En wilt u uw dagoverzicht horen?",
                "Good morning! Are you feeling a bit better today? And would you like to hear your overview for the day?",
                lang,
            )
        } else {
            HostLanguage.pick(
                "Wilt u uw dagoverzicht horen?",
                "Would you like to hear your overview for the day?",
                lang,
            )
        }

        // The id is random on every call, so two calls for the same date give different ids and
        // share only sourceReferenceId (the ISO date). "skip_today" maps to the generic
        // trigger.dismiss action.
        return TriggerCandidate(
            id = UUID.randomUUID().toString(),
            category = ConsentScope.DAY_START,
            sourceType = TriggerSourceType.DAY_START,
            sourceReferenceId = date.toString(),
            title = HostLanguage.pick("Dagoverzicht", "Day overview", lang),
            spokenMessage = if (hasUnresolvedWellbeingConcern) contextPhrase
                    else HostLanguage.pick("Goedemorgen! ", "Good morning! ", lang) + contextPhrase,
            visualMessage = contextPhrase,
            scheduledAt = scheduledAt,
            priority = Priority.P2,
            requiresExactTiming = true,
            interactionOptions = listOf(
                InteractionOption("hear_overview",
                    HostLanguage.pick("Ja, graag", "Yes, please", lang), "day_start.show_overview"),
                InteractionOption("skip_today", HostLanguage.pick("Sla vandaag over", "Skip today", lang), "trigger.dismiss"),
            ),
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis(),
        )
    }
}
