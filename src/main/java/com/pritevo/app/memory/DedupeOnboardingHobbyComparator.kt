package com.pritevo.app.memory

/** Rows whose predicate is exactly "hobby" rank first. */
private class DedupeOnboardingHobbyComparator<T> : Comparator<CanonicalMemory> {
    /**
     * Arguments are swapped because false sorts before true, which puts matches ahead.
     */
    override fun compare(a: CanonicalMemory, b: CanonicalMemory): Int =
        compareValues(
            b.predicate.trim().lowercase() == "hobby",
            a.predicate.trim().lowercase() == "hobby",
        )
}
