package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.personalizeCheck
import kotlinx.coroutines.withTimeout

/**
 * Gives a check-trigger candidate its warm, personalized phrasing: the cloud (behind [NareaApi])
 * is asked for a phrase built from the structured facts in [TriggerCandidate.contextJson], with the
 * local template roster ([templateFallback]) as the fallback. When neither yields a phrase the
 * candidate keeps its placeholder.
 */
object CheckPhrasing {

    /** True when a free-text check trigger with context has not been phrased yet. */
    fun needsPhrasing(candidate: TriggerCandidate): Boolean =
        candidate.phrasedAt == null &&
            candidate.contextJson != null &&
            candidate.sourceType in FREE_TEXT_TRIGGER_TYPES

    /**
     * Applies a phrase to a candidate (in-memory): it becomes both [TriggerCandidate.spokenMessage] and
     * [TriggerCandidate.visualMessage], stamped with [now].
     */
    fun applyPhrase(candidate: TriggerCandidate, phrase: String, now: Long): TriggerCandidate =
        candidate.copy(spokenMessage = phrase, visualMessage = phrase, phrasedAt = now)

    /**
     * Phrases [candidate] and persists the result. [variationOffset] (default 0) rotates which
     * template [templateFallback] picks; the cloud phrase does not depend on it. [force] = true
     * re-phrases a candidate that was already phrased. [now] is injectable for tests.
     *
     * Suppressed fields and dropped preferences are stripped from the context before phrasing, so
     * they never reach the cloud or a template. The stored candidate keeps the refreshed, unfiltered
     * context. A failed store is ignored.
     *
     * Returns [candidate] unchanged (no store) when there is nothing to phrase or no phrase is found.
     */
    suspend fun phraseAndStore(
        context: Context,
        dao: TriggerCandidateDao,
        candidate: TriggerCandidate,
        force: Boolean = false,
        variationOffset: Int = 0,
        now: Long = System.currentTimeMillis(),
    ): TriggerCandidate {
        // Only an unphrased check with context is worth phrasing, unless forced.
        if (!force && !needsPhrasing(candidate)) return candidate

        // A forced call skips needsPhrasing, so these checks still require context and a free-text
        // type; anything else is returned unchanged.
        if (candidate.contextJson == null) return candidate
        if (candidate.sourceType !in FREE_TEXT_TRIGGER_TYPES) return candidate

        // Journal trigger context is re-derived from the journal at phrasing time.
        val enriched = JournalTriggerSource.refreshed(candidate, now)

        // Drop suppressed fields and dropped preferences before anything is phrased.
        val filtered = PreferenceDrop.scrubContext(
            CheckDetailPreference.filter(enriched.contextJson, CheckDetailPreference.suppressedFields(context)),
            PreferenceDrop.dropped(context),
        )
        // Hand phrasing a candidate with the filtered context; if filtering changed nothing, keep the
        // enriched original.
        val phrasing = if (filtered == enriched.contextJson) enriched else enriched.copy(contextJson = filtered)

        // No context left after filtering, a template-only family or a mood follow-up: only the
        // local template phrases it, the cloud is not asked.
        if (phrasing.contextJson == null ||
            TEMPLATE_ONLY_TRIGGER_TYPES.contains(candidate.sourceType) ||
            JournalTriggerSource.isMoodFollowUp(candidate.contextJson)
        ) {
            // Families missing from templateFallback's list yield null, and the candidate comes
            // back unphrased and unstored.
            val phrase = templateFallback(phrasing, variationOffset) ?: return candidate
            // The phrase comes from the filtered context, but the stored candidate keeps the
            // enriched, unfiltered context, so suppressed fields are stored yet never worded.
            val withPhrase = applyPhrase(enriched, phrase, now) // store the enriched context
            // A failed write is swallowed; the caller still gets the phrased candidate even though
            // it was not persisted.
            runCatching { dao.upsert(withPhrase) }
            return withPhrase
        }

        // Try the cloud first; when it yields nothing, fall back to the local template.
        val phrase = cloudPhrase(context, phrasing) ?: templateFallback(phrasing, variationOffset) ?: return candidate

        // Store the enriched context and the phrase in one write.
        val withPhrase = applyPhrase(enriched, phrase, now)
        runCatching { dao.upsert(withPhrase) }
        return withPhrase
    }

    /**
     * Asks the cloud for a phrase built from [candidate]'s context, with a short timeout. Returns null
     * for a non-Dutch host (without any network call), without a household session, or on any failure
     * (offline, timeout). A past event is phrased as a retrospective, anything else as a check.
     */
    private suspend fun cloudPhrase(context: Context, candidate: TriggerCandidate): String? {
        // Cloud phrasing is only used for Dutch hosts; others fall back to the local template.
        if (!HostLanguage.isDutch()) return null
        val householdId = HouseholdSession.householdId(context) ?: return null
        // The retrospective style applies when the id contains "retro" or the context marks a past
        // event; everything else uses the check style.
        val isRetro = candidate.id.contains("retro") || JournalTriggerSource.isPastEvent(candidate.contextJson)
        val label = if (isRetro) LABEL_RETRO else LABEL_CHECK
        // A timeout or any exception becomes null here, so the caller falls back to the local
        // template.
        return runCatching {
            withTimeout(CLOUD_TIMEOUT_MS) {
                // Each call builds a new API client, with the device token set before the request.
                val api = NareaApi().apply {
                    deviceToken = HouseholdSession.deviceToken(context)
                }
                // The filtered context is non-null here, because a null one took the template-only
                // branch above.
                api.personalizeCheck(householdId, candidate.sourceType.name, candidate.contextJson!!, label, CompanionIdentity.customNameOrNull(context))
            }
        }.getOrNull()
    }

    /**
     * Local template phrase for [candidate]'s trigger family, built from its structured context.
     * Returns null for families without a template. [variationOffset] rotates the template choice.
     */
    fun templateFallback(candidate: TriggerCandidate, variationOffset: Int = 0): String? {
        // The seed varies the phrasing per scheduled day, shifted by the variation offset.
        val seed = (candidate.scheduledAt / DAY_MS).toInt() + variationOffset
        // For example, scheduledAt = 216,000,000 ms gives 2 whole days, and offset 1 makes the
        // seed 3; every candidate scheduled that day with that offset gets the same seed.
        return when (candidate.sourceType) {
            TriggerSourceType.MEAL_CHECK -> MealCheckTriggerSource.templateWithContext(candidate.contextJson, seed)
            TriggerSourceType.HYDRATION_PATTERN_CHECK -> HydrationPatternTriggerSource.templateWithContext(candidate.contextJson, seed)
            TriggerSourceType.SLEEP_CHECK -> SleepCheckTriggerSource.templateWithContext(candidate.contextJson, seed)
            TriggerSourceType.ACTIVITY_SUGGESTION -> ActivitySuggestionTriggerSource.templateWithContext(candidate.contextJson, seed)
            TriggerSourceType.JOURNAL_FOLLOWUP -> JournalTriggerSource.templateForFollowUp(candidate.contextJson, seed)
            TriggerSourceType.JOURNAL_PATTERN -> JournalTriggerSource.templateForPattern(candidate.contextJson, seed)
            else -> null
        }
    }

    /**
     * One day is 24 × 60 × 60 × 1000 ms; the division truncates, so any time within a day gives
     * the same day number.
     */
    private const val DAY_MS = 86_400_000L

    /** Bounded wait on the phrasing fetch. */
    private const val CLOUD_TIMEOUT_MS = 3_000L

    /** Cloud-API phrasing styles by trigger shape. */
    private const val LABEL_CHECK = "check"
    private const val LABEL_RETRO = "retrospective"

    /** Trigger families that are only ever phrased by the local template, never by the cloud. */
    private val TEMPLATE_ONLY_TRIGGER_TYPES = setOf(
        TriggerSourceType.JOURNAL_PATTERN,
    )
}
