package com.pritevo.app.family.ui

import com.pritevo.app.R
import com.pritevo.app.family.net.DailyJournal
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure representation-logica achter het dagverslag.
 *
 * - rust-badge ⇔ `overall_status == "rest"` (`restBadge`)
 * - "Let op" ⇔ sectie staat in attentionSections (`isAttention`)
 * - voorkeur structured `unknown_details` boven legacy `unknowns`-strings
 *   (`legacyUnknowns`)
 * - onbeantwoord-tijdstip alleen bij reason in
 *   {geen_antwoord, niet_verstaan, weggedrukt}.
 */
object DailyJournalView {

    /** Tijd-suffix-aanbod alleen bij deze reasons. */
    private val withTime = setOf(
        R.string.family_journalsection_unknown_no_answer,
        R.string.family_journalsection_unknown_not_understood,
        R.string.family_journalsection_unknown_dismissed,
    )

    /** Legacy-unknowns-strings alleen wanneer `unknown_details` ontbreekt. */
    fun legacyUnknowns(j: DailyJournal): List<String> =
        if (j.unknownDetails.isEmpty()) j.unknowns else emptyList()

    /** Eén regel per structured unknown; lege tijd telt als geen tijd, onderwerp met hoofdletter. */
    fun unknownLines(j: DailyJournal): List<UnknownLine> = j.unknownDetails.map { detail ->
        val time = detail.time?.takeIf { it.isNotBlank() }
        val topic = detail.topic.replaceFirstChar { it.uppercase(Locale.ROOT) }
        // A blank or missing time picks the no-time resource for the three timed reasons, e.g.
        // "geen_antwoord" without a time gives no_answer_no_time.
        UnknownLine(topic, reasonText(detail.reason, time != null), time)
    }

    data class RestBadge(val hostName: String, val until: String)

    /**
     * rust-badge-labelinhoud ⇔ `overall_status == "rest"`. `until` is een
     * ISO-8601 instant, in de header getoond in Amsterdam-tijd.
     */
    fun restBadge(j: DailyJournal, hostName: String, locale: Locale): RestBadge? {
        if (j.overallStatus != "rest") return null
        /**
         * A rest status without an until value also yields no badge.
         */
        val raw = j.rest?.until ?: return null
        /**
         * An unparseable until yields no badge instead of throwing.
         */
        val instant = runCatching { Instant.parse(raw) }.getOrNull() ?: return null
        /**
         * The replace drops every period in the formatted text, including any after a month
         * abbreviation.
         */
        val until = DateTimeFormatter.ofPattern("EEE d MMM HH:mm", locale)
            .format(instant.atZone(ActiveRest.AMSTERDAM))
            .replace(".", "") // "wo." → "wo" voor de compacte badge
        return RestBadge(hostName, until)
    }

    /** "Let op" ⇔ de sectie is benoemd in attentionSections. */
    fun isAttention(j: DailyJournal, section: String): Boolean =
        section in j.attentionSections

    data class UnknownLine(
        val topic: String,
        val reasonRes: Int,
        val time: String?,
    ) {
        /** Toon het onbeantwoord-tijdstip alleen voor no_answer/not_understood/dismissed. */
        val formatWithTime: Boolean
            get() = time != null && reasonNeedsTime(reasonRes)
    }

    /**
     * Only the with-time resources are listed, so a no-time variant or any other reason never
     * shows a time.
     */
    private fun reasonNeedsTime(res: Int) = res in withTime

    /**
     * Unrecognised codes fall back to no_data; hasTime only affects the first three codes.
     */
    fun reasonText(code: String, hasTime: Boolean = true): Int = when (code) {
        "geen_antwoord" -> if (hasTime) R.string.family_journalsection_unknown_no_answer
            else R.string.family_journalsection_unknown_no_answer_no_time
        "niet_verstaan" -> if (hasTime) R.string.family_journalsection_unknown_not_understood
            else R.string.family_journalsection_unknown_not_understood_no_time
        "weggedrukt" -> if (hasTime) R.string.family_journalsection_unknown_dismissed
            else R.string.family_journalsection_unknown_dismissed_no_time
        "niet_gevraagd" -> R.string.family_journalsection_unknown_not_asked
        "rust" -> R.string.family_journalsection_unknown_rest
        else -> R.string.family_journalsection_unknown_no_data
    }
}
