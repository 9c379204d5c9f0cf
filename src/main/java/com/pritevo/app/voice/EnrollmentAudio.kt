package com.pritevo.app.voice

// Pure audio logic of the adaptive enrollment capture: how a listening window's frames are
// judged (which are the person, which are silence) and what the answer reports.
object EnrollmentAudio {

    /** Speech must sit this far above the measured room floor. */
    const val GATE_OVER_FLOOR = 2.5

    /**
     * RMS level separating the person speaking from silence: [GATE_OVER_FLOOR] × [roomFloor],
     * never below an absolute 80, and the absolute 80 entirely when the room wasn't measured.
     */
    fun speechGate(roomFloor: Double?): Double =
        maxOf(80.0, (roomFloor ?: 0.0) * GATE_OVER_FLOOR)

    /**
     * The measured room floor: the LOWER-middle RMS of the measurement window (lower-median),
     * ignoring chunks at or below 1.0.
     */
    fun roomFloor(chunkRms: List<Double>): Double? {
        val sorted = chunkRms.filter { it > 1.0 }.sorted()
        if (sorted.isEmpty()) return null
        // This is the lower median; e.g. with 4 values it takes index 1, the second smallest.
        return sorted[(sorted.size - 1) / 2]
    }

    /**
     * Fold one listening window into its stats: speech percentiles over the speech-flagged
     * chunks, the room floor over the rest (over all chunks when every one was speech).
     */
    fun stats(
        chunkRms: List<Double>,
        loud: List<Boolean>,
        chunkMs: List<Long>,
        clipped: Long,
        total: Long,
    ): ClipStats {
        val speechRms = chunkRms.filterIndexed { i, _ -> loud.getOrNull(i) == true }.sorted()
        // getOrNull makes chunks without a flag count as non-speech.
        val nonSpeech = chunkRms.filterIndexed { i, _ -> loud.getOrNull(i) != true }
        fun pct(q: Double) =
            if (speechRms.isEmpty()) 0.0 else speechRms[((speechRms.size - 1) * q).toInt()]
        return ClipStats(
            speechMs = chunkMs.filterIndexed { i, _ -> loud.getOrNull(i) == true }.sum(),
            speechRmsP90 = pct(0.90),
            speechRmsMedian = pct(0.50),
            floorRms = NoiseGate.floorOf(nonSpeech.ifEmpty { chunkRms }) ?: 0.0,
            clippedFraction = if (total <= 0) 0.0 else clipped.toDouble() / total,
        )
    }

    /**
     * Cut captured speech into embeddable windows: successive 3-second slices, a remainder
     * shorter than half a window folded into the last slice rather than embedded as its own
     * sliver, and nothing returned at all when fewer than two full windows are there.
     */
    fun windows(speechPcm: ShortArray, sampleRate: Int = EnrollmentAnswerRecorder.SAMPLE_RATE): List<ShortArray> {
        val windowSamples = (sampleRate * 3_000L / 1_000).toInt()
        // At 16 kHz a window is 48000 samples, so under 96000 samples (6 s) nothing is returned.
        if (speechPcm.size < windowSamples * 2) return emptyList()
        val out = ArrayList<ShortArray>()
        var at = 0
        while (at < speechPcm.size) {
            val end = minOf(at + windowSamples, speechPcm.size)
            // For example, 100000 samples give 48000, then 52000, with the 4000-sample remainder
            // folded into the last slice.
            if (speechPcm.size - end in 1 until windowSamples / 2) {
                out.add(speechPcm.copyOfRange(at, speechPcm.size)); break
            }
            out.add(speechPcm.copyOfRange(at, end))
            at = end
        }
        return out
    }
}
