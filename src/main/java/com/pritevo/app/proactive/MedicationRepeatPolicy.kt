package com.pritevo.app.proactive

/**
 * Pure helper — bepaalt hoeveel herhalingen en welke intervallen we
 * gebruiken voor een medicatie-slot, gegeven hoeveel keer het slot
 * eerder onbevestigd is afgelopen (zie
 * [com.pritevo.app.medication.MedicationMissCounter]).
 *
 * Hoe vaker het misgaat, hoe meer herhalingen en hoe korter het interval.
 */
object MedicationRepeatPolicy {

    /** Minimaal aantal herhalingen, ook bij eerste miss. */
    private const val MIN_REPEATS = 3
    /** Maximaal aantal herhalingen. */
    private const val MAX_REPEATS = 5

    /** Aantal herhalingen: minimaal 3, één extra per misser, maximaal 5. */
    fun repeatsFor(consecutiveMisses: Int): Int =
        (consecutiveMisses.coerceAtLeast(0) + MIN_REPEATS).coerceAtMost(MAX_REPEATS)

    /**
     * Interval-ladder in milliseconden: 15 min zonder eerdere misser,
     * 12 min na één misser, daarna 10 min.
     */
    fun intervalMsFor(consecutiveMisses: Int): Long {
        val min = 60 * 1_000L
        // Negative counts are treated as zero. Total windows: 0 misses gives 3 × 15 min = 45 min,
        // 1 gives 4 × 12 = 48 min, 2 or more give 5 × 10 = 50 min.
        return when (consecutiveMisses.coerceAtLeast(0)) {
            0 -> 15 * min
            1 -> 12 * min
            else -> 10 * min
        }
    }

    /** Totale duur van alle herhalingen op dit ritme. */
    fun totalWindowMs(consecutiveMisses: Int): Long =
        repeatsFor(consecutiveMisses) * intervalMsFor(consecutiveMisses)
}
