/*
 * Orders CanonicalMemory items newest createdAt first; any other element type fails the cast.
 */
package com.pritevo.app.memory

/** Nieuwste eerst. */
internal class CreatedAtDescendingComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = (b as CanonicalMemory).createdAt.compareTo((a as CanonicalMemory).createdAt)
}
