/*
 * Compares only whether each predicate is family-entered, so all other rows tie.
 */
package com.pritevo.app.memory

/** Rows with family-entered predicates rank first. */
private class SupersedeFamilyFirst<T> : Comparator<CanonicalMemory> {
    /**
     * The arguments are reversed so true sorts first.
     */
    override fun compare(a: CanonicalMemory, b: CanonicalMemory): Int =
        compareValues(
            MemoryPhrasing.isFamilyEntered(b.predicate),
            MemoryPhrasing.isFamilyEntered(a.predicate),
        )
}
