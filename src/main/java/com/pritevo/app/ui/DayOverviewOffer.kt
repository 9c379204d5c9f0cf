package com.pritevo.app.ui

/**
 * Pure selection helpers for the greeting lines on the start screen:
 * recognizes lines that offer to go over today's program.
 */
object DayOverviewOffer {

    private val OFFER_PATTERNS: List<Regex> = listOf(
        Regex("kijken wat er vandaag speelt", RegexOption.IGNORE_CASE),
        Regex("staat er vandaag op het programma", RegexOption.IGNORE_CASE),
    )

    /** Whether this greeting line offers to go over today's program. */
    fun isOffer(greeting: String): Boolean =
        OFFER_PATTERNS.any { it.containsMatchIn(greeting) }

    /**
     * Candidate pool of greeting lines.
     *
     * With [hasSomethingToday] the full pool counts. Otherwise only lines
     * without an offer remain — unless none are left, in which case the full
     * pool is returned rather than nothing.
     */
    fun usable(pool: List<String>, hasSomethingToday: Boolean): List<String> {
        if (hasSomethingToday) return pool
        val plain = pool.filterNot(::isOffer)
        return if (plain.isEmpty()) pool else plain
    }
}
