/*
 * Breaks ties left by the base comparator by ranking rows whose trimmed, lowercased predicate
 * starts with "hobby" first.
 */
package com.pritevo.app.memory

private class DedupeOnboardingThenByHobbyPrefix<T>(
    private val base: Comparator<CanonicalMemory>,
) : Comparator<CanonicalMemory> {
    override fun compare(a: CanonicalMemory, b: CanonicalMemory): Int {
        val first = base.compare(a, b)
        if (first != 0) return first
        // b is passed before a, so true sorts ahead of false.
        return compareValues(
            b.predicate.trim().lowercase().startsWith("hobby"),
            a.predicate.trim().lowercase().startsWith("hobby"),
        )
    }
}
