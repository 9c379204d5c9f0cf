package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import java.util.UUID

/**
 * Builds trigger candidates for generic alarms; titles that mention
 * hydration become hydration checks with a confirm option.
 */
object GenericAlarmTriggerSource {

    // Matched as substrings of the lowercased title.
    private val HYDRATION_KEYWORDS = listOf(
        "water drinken", "genoeg drinken", "drinken vandaag", "hydratie",
        "drink water", "drink some water", "drink a glass of water",
        "glass of water", "drinking water", "enough to drink", "stay hydrated",
        // Partial stem for spelling variants the entries above miss.
        "hydrat",
    )

    private fun isHydration(title: String): Boolean {
        // lowercase() does not depend on the device locale, and the keywords are lowercase, so
        // matching ignores case.
        val t = title.lowercase()
        // One substring match is enough. The "hydrat" stem also covers "hydratie", "stay hydrated"
        // and words such as "dehydrated".
        return HYDRATION_KEYWORDS.any { t.contains(it) }
    }

    /**
     * Candidate for a generic alarm event. Hydration titles get the
     * HYDRATION_CHECK type and a single confirm option; other titles are
     * GENERIC_ALARM with no options.
     */
    fun candidateFor(
        title: String,
        scheduledAt: Long,
        sourceReferenceId: String,
        lang: String = HostLanguage.current,
    ): TriggerCandidate {
        // A fresh random id on each call means building twice for one alarm gives two ids. The raw
        // title is reused as topicKey, title and safeTitle.
        val hydration = isHydration(title)
        // updatedAt is the build time, separate from scheduledAt.
        return TriggerCandidate(
            id = UUID.randomUUID().toString(),
            category = ConsentScope.DAY_START,
            sourceType =
                if (hydration) TriggerSourceType.HYDRATION_CHECK
                else TriggerSourceType.GENERIC_ALARM,
            sourceReferenceId = sourceReferenceId,
            title = title,
            spokenMessage = title,
            visualMessage = title,
            scheduledAt = scheduledAt,
            priority = Priority.P3,
            requiresExactTiming = true,
            interactionOptions =
                if (hydration) listOf(
                    InteractionOption(
                        "confirmed",
                        HostLanguage.pick("Ja, gedronken", "Yes, I have had a drink", lang),
                        "hydration.confirm",
                    ),
                ) else emptyList(),
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis(),
        )
    }
}
