package com.pritevo.app.proactive

import com.pritevo.app.memory.PatternDomain
import com.pritevo.app.memory.PatternDomains

/**
 * Journal-derived daily pattern choice.
 *
 * Items are ordered by time of day (then id). When two items describe the same
 * pattern domain, only the earlier one is kept; items in [PatternDomain.OTHER]
 * are always kept.
 */
object JournalPatternDayPlan {

    data class Item(
        val id: String,
        val timeOfDay: String,
        val text: String
    )

    /**
     * Returns ids in sorted order; empty input gives an empty list.
     */
    fun firstPerDomain(items: List<Item>): List<String> {
        val seen = HashSet<PatternDomain>()
        return items
            .sortedWith(compareBy({ it.timeOfDay }, { it.id }))
            .filter { item ->
                val domain = PatternDomains.of(item.text)
                // OTHER short-circuits before add, so it is never recorded; add returns false for
                // a repeated domain, dropping that later item.
                domain == PatternDomain.OTHER || seen.add(domain)
            }
            .map { it.id }
    }
}
