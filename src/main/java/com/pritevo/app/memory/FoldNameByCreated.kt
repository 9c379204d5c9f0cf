/*
 * Sorts canonical memories ascending by createdAt; equal timestamps compare as zero.
 */
package com.pritevo.app.memory

private class FoldNameByCreated<T> : Comparator<CanonicalMemory> {
    override fun compare(a: CanonicalMemory, b: CanonicalMemory): Int =
        compareValues(a.createdAt, b.createdAt)
}
