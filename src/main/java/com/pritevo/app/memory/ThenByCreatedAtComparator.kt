/*
 * Wraps a comparator and breaks its ties by ascending createdAt, casting both elements to
 * CanonicalMemory.
 */
package com.pritevo.app.memory

/** Tiebreaker: createdAt oplopend als de vorige comparator gelijk is. */
internal class ThenByCreatedAtComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Equal createdAt still returns 0, so a stable sort keeps the input order.
        return if (previousCompare != 0) {
            previousCompare
        } else {
            (a as CanonicalMemory).createdAt.compareTo((b as CanonicalMemory).createdAt)
        }
    }
}
