package com.pritevo.app.memory

/** Remaining ties are ordered by earliest createdAt first. */
private class DedupeOnboardingThenByCreated<T>(
    private val base: Comparator<CanonicalMemory>,
) : Comparator<CanonicalMemory> {
    /**
     * createdAt is consulted only when base reports a tie, so earlier rows come first.
     */
    override fun compare(a: CanonicalMemory, b: CanonicalMemory): Int {
        val first = base.compare(a, b)
        if (first != 0) return first
        return compareValues(a.createdAt, b.createdAt)
    }
}
