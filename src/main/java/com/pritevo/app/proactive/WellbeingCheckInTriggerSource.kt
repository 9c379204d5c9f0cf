/*
 * Builds up to three wellbeing follow-up cards for a concern detected earlier the same day, spaced
 * evenly between detection and the 21:00 cutoff. candidatesFor derives the card count from the
 * minutes left and draws a phrase from the list for the language, seeded by day of year. It fills
 * in the concern text and stamps each card in epoch milliseconds. It does not look at open
 * check-ins; that gate is shouldStartEpisode, which returns true only for an empty list.
 */
package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Derives follow-up check-in cards from a detected concern, spread over the
 * rest of the day up to the day-end cutoff. Whether a new episode should be
 * started at all is decided by [shouldStartEpisode] from the open check-ins.
 */
object WellbeingCheckInTriggerSource {

    /**
     * Same-day limit for scheduling; a detection at or after 21:00 produces no cards.
     */
    private val dayEndCutoff: LocalTime = LocalTime.of(21, 0)

    /**
     * The placeholder is escaped so Kotlin keeps the literal text $concernType, which
     * candidatesFor replaces; entries must spell it exactly or no substitution happens.
     */
    internal val VARIATIONS = listOf(
        "U vertelde dat het niet zo goed ging (\$concernType) — hoe gaat het nu?",
        "U had het net over \$concernType — hoe voelt u zich op dit moment?",
        "Hoe gaat het nu met \$concernType?",
        "U noemde \$concernType eerder — is dat inmiddels wat beter?",
        "Nog even over \$concernType — hoe staat het ermee?",
        "U sprak over \$concernType — hoe is het nu?",
        "Even checken: hoe gaat het met \$concernType?",
        "U vertelde iets over \$concernType — gaat het al wat beter?",
        "Hoe voelt \$concernType nu aan?",
        "U had het over \$concernType — is dat nog steeds zo?",
        "Nog steeds last van \$concernType, of gaat het beter?",
        "U noemde \$concernType net — hoe is het gesteld nu?",
        "Even terugkomend op \$concernType — hoe gaat het?",
        "U sprak eerder over \$concernType — en nu?",
    )

    /**
     * English list, also fourteen entries, passed with the Dutch list and lang to
     * HostLanguage.pick.
     */
    internal val VARIATIONS_EN = listOf(
        "You told me things were not going so well (\$concernType) — how are you now?",
        "You were just talking about \$concernType — how are you feeling at the moment?",
        "How are you now with \$concernType?",
        "You mentioned \$concernType earlier — is that a bit better by now?",
        "Just a quick word about \$concernType — how are things?",
        "You spoke about \$concernType — how is it now?",
        "Just checking: how are you doing with \$concernType?",
        "You told me something about \$concernType — are you feeling a bit better?",
        "How does \$concernType feel now?",
        "You talked about \$concernType — is that still the case?",
        "Still bothered by \$concernType, or is it getting better?",
        "You mentioned \$concernType just now — how are things at the moment?",
        "Coming back to \$concernType — how are you?",
        "You spoke about \$concernType earlier — and now?",
    )

    /** Whether a new check-in episode should be created given the open ones. */
    fun shouldStartEpisode(openCheckIns: List<TriggerCandidate>): Boolean =
        openCheckIns.isEmpty()

    /** Builds the card set for a fresh episode. */
    fun candidatesFor(
        episodeId: String,
        concernType: String,
        detectedAt: LocalDateTime,
        lang: String = HostLanguage.current,
    ): List<TriggerCandidate> {
        val cutoff = detectedAt.toLocalDate().atTime(dayEndCutoff)
        // Using !isBefore makes exactly 21:00 return empty too.
        if (!detectedAt.isBefore(cutoff)) return emptyList()
        // Detection at 20:59:30 gives 0 minutes here, so the single card gets step 0 and is
        // scheduled at detectedAt itself.
        val totalMinutes = Duration.between(detectedAt, cutoff).toMinutes()
        // One card per 150 minutes left in the day, between one and three.
        val cardCount = (totalMinutes / 150).toInt().coerceIn(1, 3)
        // Dividing by cardCount + 1 leaves a gap after the last card too: detected 14:00 gives 420
        // minutes, 2 cards, step 140, so cards at 16:20 and 18:40; detected 20:00 gives 60
        // minutes, coerced to 1 card at 20:30.
        val step = totalMinutes / (cardCount + 1)
        // scheduledAt treats the local times as wall-clock time in the device's default zone.
        val zone = ZoneId.systemDefault()
        // Multiplying by 3 and adding the card index gives each card in a day a distinct seed.
        val daySeed = detectedAt.toLocalDate().dayOfYear
        val variations = HostLanguage.pick(VARIATIONS, VARIATIONS_EN, lang)

        return (1..cardCount).map { i ->
            val sendAt = detectedAt.plusMinutes(step * i)
            val prompt = pickPhrase(variations, daySeed * 3 + i)
                .replace("\$concernType", concernType)
            // Ids join the episode id and card index, so cards within one episode never share an
            // id.
            TriggerCandidate(
                id = "wellbeing_${episodeId}_$i",
                category = ConsentScope.WELLBEING_QUESTIONS,
                sourceType = TriggerSourceType.WELLBEING_CHECKIN,
                sourceReferenceId = episodeId,
                title = HostLanguage.pick("Welzijnscontrole", "Wellbeing check", lang),
                spokenMessage = prompt,
                visualMessage = prompt,
                scheduledAt = sendAt.atZone(zone).toInstant().toEpochMilli(),
                priority = Priority.P2,
                requiresExactTiming = false,
                interactionOptions = emptyList(),
                status = TriggerStatus.PENDING,
                createdAt = System.currentTimeMillis(),
            )
        }
    }
}
