package com.pritevo.app.voice

/**
 * De pure ruisvloer-gate: boven welk RMS-niveau telt opvangen als spraak in plaats van
 * achtergrondgeluid?
 */
object NoiseGate {

    /** Ondergrens van de drempel. */
    const val DEFAULT_THRESHOLD = 80.0

    /** Bovengrens voor de verhoogde drempel. */
    const val MAX_THRESHOLD = 900.0

    /** Factor boven de ruisvloer voor de verhoogde drempel. */
    const val NOISE_MARGIN = 1.15

    /** Hoe lang wachten we voor we de ruisvloer meten, in ms. */
    const val SETTLE_MS = 700L

    /** Percentiel van de hoorbare chunks dat als ruisvloer telt. */
    const val FLOOR_PERCENTILE = 0.2

    /** Chunks met een rms tot en met deze waarde tellen als digitale stilte. */
    const val DIGITAL_SILENCE = 1.0

    /**
     * De ruisvloer × [NOISE_MARGIN], geklemd tussen [DEFAULT_THRESHOLD] en [MAX_THRESHOLD].
     */
    fun elevatedThreshold(noiseFloorRms: Double): Double =
        (noiseFloorRms * NOISE_MARGIN).coerceIn(DEFAULT_THRESHOLD, MAX_THRESHOLD)

    /**
     * De ruisvloer uit per-chunk-rms's: de [FLOOR_PERCENTILE]-waarde van de chunks
     * boven [DIGITAL_SILENCE]. `null` als er geen enkele hoorbare chunk is.
     */
    fun floorOf(chunkRms: List<Double>): Double? =
        chunkRms.filter { it > DIGITAL_SILENCE }
            .sorted()
            .let { if (it.isEmpty()) null else it[((it.size - 1) * FLOOR_PERCENTILE).toInt()] }
}
