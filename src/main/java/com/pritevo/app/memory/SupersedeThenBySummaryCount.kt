/*
 * Wraps a base comparator; on a tie, the row whose summary has the larger
 * MemoryDuplicates.meaningfulCount sorts first.
 */
package com.pritevo.app.memory

private class SupersedeThenBySummaryCount<T>(
    private val base: Comparator<CanonicalMemory>,
) : Comparator<CanonicalMemory> {
    override fun compare(a: CanonicalMemory, b: CanonicalMemory): Int {
        val first = base.compare(a, b)
        if (first != 0) return first
        // The reversed arguments give descending order.
        return compareValues(
            MemoryDuplicates.meaningfulCount(b.summary),
            MemoryDuplicates.meaningfulCount(a.summary),
        )
    }
}
