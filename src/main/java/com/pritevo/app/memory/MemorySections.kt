/*
 * Assigns a memory to a display section by checking rules in a fixed order, where the first match
 * wins: the predicate "notified" hides it, family-entered predicates go to dates or about, then
 * relationships and family facts, dates, non-temporary preferences, and everything else to short.
 */
package com.pritevo.app.memory

import java.util.Locale

/**
 * Bepaalt in welke sectie een geheugen thuishoort, op basis van type, predicaat en
 * stabiliteit.
 */
object MemorySections {
    private const val FAMILY_FACT = "familie_feit"
    private const val NOTIFIED = "notified"
    /**
     * Trims, lowercases in the root locale and turns spaces into underscores, so " Notified "
     * equals NOTIFIED.
     */
    private fun normalized(predicate: String) =
        predicate.trim().lowercase(Locale.ROOT).replace(' ', '_')

    fun sectionOf(m: CanonicalMemory): MemorySection = sectionOf(m.type, m.predicate, m.stability)

    fun sectionOf(
        type: MemoryType,
        rawPredicate: String,
        stability: Stability,
    ): MemorySection {
        val predicate = normalized(rawPredicate)
        return when {
            predicate == NOTIFIED -> MemorySection.HIDDEN
            MemoryPhrasing.isFamilyEntered(rawPredicate) ->
                if (type == MemoryType.LONG_TERM_DATE) MemorySection.DATES else MemorySection.ABOUT
            type == MemoryType.RELATIONSHIP || predicate == FAMILY_FACT -> MemorySection.RELATIONS
            type == MemoryType.LONG_TERM_DATE -> MemorySection.DATES
            type == MemoryType.PREFERENCE && stability != Stability.TEMPORARY -> MemorySection.ABOUT
            else -> MemorySection.SHORT
        }
    }
}
