package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import java.util.UUID

/**
 * Thuiskomst-check: na een bezoek vragen of de gebruiker weer thuis is, met
 * desgewenst een vraag over eten en/of drinken.
 */
object HomecomingCheckTriggerSource {

    /** Hoe lang de trigger na [candidateFor]'s `scheduledAt` geldig blijft: 4 uur. */
    private const val VALID_FOR_MS = 4L * 60L * 60L * 1000L

    /** Bron-referentie van de thuiskomst-trigger voor een bezoek. */
    fun sourceReferenceId(visitId: String): String = "homecoming_$visitId"

    /**
     * Maakt een [TriggerCandidate] voor de thuiskomst, altijd als `pending`;
     * de vraag over eten en drinken volgt uit [watchMeals] en [watchDrinks].
     */
    fun candidateFor(
        visitId: String,
        destination: String?,
        scheduledAt: Long,
        watchMeals: Boolean,
        watchDrinks: Boolean,
        lang: String = HostLanguage.current
    ): TriggerCandidate {
        // A null or blank destination becomes empty, so the opener leaves the place out entirely.
        val where = destination?.trim().orEmpty()
        val opener = when {
            // Dutch text only when lang is Dutch; every other language gets the English wording.
            HostLanguage.isDutch(lang) && where.isEmpty() -> "Ben je weer thuis? Hoe was het?"
            HostLanguage.isDutch(lang) -> "Ben je weer thuis? Hoe was het bij $where?"
            where.isEmpty() -> "Are you back home? How was it?"
            else -> "Are you back home? How was it at $where?"
        }
        // Each food line starts with a space so it joins the opener directly; with neither flag
        // set the message is the opener alone.
        val foodLine = when {
            watchMeals && watchDrinks ->
                HostLanguage.pick(" Heb je er nog wat gegeten en gedronken?", " Did you have something to eat and drink there?", lang)
            watchMeals -> HostLanguage.pick(" Heb je er nog wat gegeten?", " Did you have something to eat there?", lang)
            watchDrinks -> HostLanguage.pick(" Heb je er nog wat gedronken?", " Did you have something to drink there?", lang)
            else -> ""
        }
        val message = opener + foodLine
        // triggerId is random on every call; only sourceReferenceId stays the same across calls
        // for one visitId. The trigger is valid for 4 hours from scheduledAt, e.g. 0 to
        // 14_400_000.
        return TriggerCandidate(
            id = UUID.randomUUID().toString(),
            category = ConsentScope.DAY_START,
            sourceType = TriggerSourceType.HOMECOMING_CHECK,
            sourceReferenceId = sourceReferenceId(visitId),
            title = HostLanguage.pick("Thuiskomst", "Back home", lang),
            spokenMessage = message,
            visualMessage = message,
            scheduledAt = scheduledAt,
            validUntil = scheduledAt + VALID_FOR_MS,
            priority = Priority.P2,
            requiresExactTiming = false,
            interactionOptions = emptyList(),
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis()
        )
    }
}
