/*
 * Wraps a base comparator and, only when it returns zero, orders the tied rows oldest createdAt
 * first.
 */
package com.pritevo.app.memory

private class SupersedeThenByCreated<T>(
    private val base: Comparator<CanonicalMemory>,
) : Comparator<CanonicalMemory> {
    override fun compare(a: CanonicalMemory, b: CanonicalMemory): Int {
        val first = base.compare(a, b)
        if (first != 0) return first
        return compareValues(a.createdAt, b.createdAt)
    }
}
