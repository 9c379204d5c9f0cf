package com.pritevo.app.memory

/** Expliciete uitspraken van de gebruiker eerst, daarna de rest. */
internal class CaptureMethodComparator<T> : Comparator<T> {
    /**
     * false sorts before true, so EXPLICIT_STATEMENT comes first. All other capture methods count
     * as equal.
     */
    override fun compare(
        a: T,
        b: T,
    ): Int =
        ((a as CanonicalMemory).captureMethod != CaptureMethod.EXPLICIT_STATEMENT)
            .compareTo((b as CanonicalMemory).captureMethod != CaptureMethod.EXPLICIT_STATEMENT)
}
