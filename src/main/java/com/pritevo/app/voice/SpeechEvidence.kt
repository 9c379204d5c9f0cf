package com.pritevo.app.voice

import java.util.Locale

/**
 * Pure per-take audibility knowledge — WHAT went wrong (the evidence ledger).
 * Every stop path ends in speech / failed-to-get-speech / never-heard-speech;
 * these are the rules deciding between them. No Android calls — the
 * impure glue logs the stats and paints overlays.
 */
object SpeechEvidence {
    /**
     * One audio chunk: rms is its loudness, ms its duration, and loud marks it as part of the
     * speech span that floorChunks trims around.
     */
    data class Chunk(val rms: Double, val ms: Long, val loud: Boolean = false)

    /** Lowest evidence threshold, whatever the measured floor. */
    const val MIN_EVIDENCE_RMS = 160.0
    /** The evidence threshold sits this many times above the noise floor. */
    const val ROOM_RATIO = 3.0

    /** Quiet stretches up to this long inside a voiced run don't break it. */
    const val MAX_GAP_MS: Long = 200L
    /** Voiced run length from which a take counts as containing speech. */
    const val MIN_SUSTAINED_MS: Long = 500L

    /**
     * The chunks used for the room-noise floor: everything before the first
     * loud chunk and after the last one. Without loud chunks, or when nothing
     * is left outside them, all chunks are used.
     */
    fun floorChunks(chunks: List<Chunk>): List<Chunk> {
        val first = chunks.indexOfFirst { it.loud }
        if (first < 0) return chunks // no loud chunk: no speech edge to trim around
        val last = chunks.indexOfLast { it.loud }
        // last is never below first, so both sublists are valid. With 8 chunks loud at 2 and 5,
        // the floor uses chunks 0, 1, 6 and 7, and the quiet chunks 3 and 4 between the loud ones
        // are left out as well.
        val trimmed = chunks.subList(0, first) + chunks.subList(last + 1, chunks.size)
        return trimmed.ifEmpty { chunks }
    }

    /** The evidence gate from a measured noise floor: ROOM_RATIO times the
     *  floor, but never below MIN_EVIDENCE_RMS. */
    fun evidenceThreshold(noiseFloor: Double?): Double =
        maxOf(MIN_EVIDENCE_RMS, (noiseFloor ?: 0.0) * ROOM_RATIO)

    /**
     * The longest run of chunks above [threshold]. Once a run has started, a
     * stretch of quieter chunks longer than MAX_GAP_MS resets it, so words
     * scattered through silence can't stack into evidence.
     */
    fun sustainedVoicedMs(chunks: List<Chunk>, threshold: Double): Long {
        val maxGapMs = MAX_GAP_MS
        var longest = 0L
        var run = 0L
        var silenceRun = 0L
        for (c in chunks) {
            // Strictly above: a chunk exactly at the threshold counts as quiet.
            if (c.rms > threshold) {
                run += c.ms
                silenceRun = 0L
                // longest only moves on voiced chunks, so quiet time after a run never adds to the
                // result.
                if (run > longest) longest = run
            } else if (run > 0L) {
                // Gap time bridges a run but is never added to it. With 100 ms chunks at a 200 ms
                // limit, 300 voiced, 200 quiet and 300 voiced give one 600 ms run, but a 300 ms
                // gap resets it.
                silenceRun += c.ms
                if (silenceRun > maxGapMs) {
                    run = 0L
                    silenceRun = 0L
                }
            }
        }
        return longest
    }

    /** Build the per-take stats the ledger logs and the emptiness verdict
     *  weighs, from a take's chunk list. */
    fun summarize(
        chunks: List<Chunk>,
        endedBy: RecordingEnd,
        durationMs: Long,
        maxRms: Double,
        gateHeard: Boolean
    ): RecordingStats {
        // The floor can be null. evidenceThreshold then falls back to MIN_EVIDENCE_RMS. A floor of
        // 80 gives 240, while a floor of 40 still gives 160.
        val floor = NoiseGate.floorOf(floorChunks(chunks).map { it.rms })
        val threshold = evidenceThreshold(floor)
        return RecordingStats(
            endedBy = endedBy,
            durationMs = durationMs,
            noiseFloor = floor,
            maxRms = maxRms,
            evidenceThreshold = threshold,
            voicedMs = sustainedVoicedMs(chunks, threshold),
            gateHeard = gateHeard
        )
    }

    /**
     * Did this take plausibly contain speech? Takes without stats, or ended by
     * CAP, USER_STOP or NO_SPEECH, never do. Otherwise a speaker verification
     * result decides when present; without one, the take needs a voiced run of
     * at least MIN_SUSTAINED_MS.
     */
    fun hasSpeechEvidence(stats: RecordingStats?, speakerVerified: Boolean?): Boolean {
        if (stats == null) return false
        // The end reason is checked before speaker verification, so a verified speaker can't
        // rescue a CAP, USER_STOP or NO_SPEECH take.
        if (
            stats.endedBy == RecordingEnd.CAP ||
            stats.endedBy == RecordingEnd.USER_STOP ||
            stats.endedBy == RecordingEnd.NO_SPEECH
        ) {
            return false
        }
        // null means no verification result. false vetoes the take even when the voiced run is
        // long.
        if (speakerVerified == false) return false
        if (speakerVerified == true) return true
        return stats.voicedMs >= MIN_SUSTAINED_MS
    }

    /** Outcome of a successful streaming session (or one we tried). */
    enum class StreamResult {
        /** Engine produced non-blank text. */
        TEXT,
        /** Engine finished with blank text and never produced a hypothesis. */
        CLEAN_EMPTY,
        /** The stream didn't finish, or it produced hypotheses but no final text. */
        FAILED
    }

    /**
     * Did the streaming engine actually process the audio? Hypotheses without
     * final text mean the decode went wrong — a failure to recover from, not a
     * verdict of silence.
     */
    fun classifyStream(
        done: Boolean,
        doneText: String?,
        sawHypothesis: Boolean
    ): StreamResult = when {
        // Order matters: an unfinished stream is FAILED even if it carries text.
        !done -> StreamResult.FAILED
        !doneText.isNullOrBlank() -> StreamResult.TEXT
        // Hypotheses with no final text mean the decode broke, which is not the same as a silent
        // take.
        sawHypothesis -> StreamResult.FAILED
        else -> StreamResult.CLEAN_EMPTY
    }

    /** Fallback transcript preference — the batch result first, then the last
     *  streaming hypothesis; both trimmed, blank counts as none. */
    fun pickFallback(batchText: String?, lastHypothesis: String?): String? {
        // Text is trimmed before the blank check, and the trimmed form is what gets returned.
        val b = batchText?.trim()
        if (!b.isNullOrBlank()) return b
        val h = lastHypothesis?.trim()
        if (!h.isNullOrBlank()) return h
        return null
    }

    /** Batch transcribes only when the stream FAILED — text and clean-empty are
     *  both trusted. */
    fun shouldBatch(stream: StreamResult): Boolean = stream == StreamResult.FAILED

    /**
     * Locale.US keeps the number format the same whatever the device locale is.
     */
    private fun formatWhole(value: Double): String =
        String.format(Locale.US, "%.0f", value)

    /** The per-take stats line — loudness numbers make a failed take
     *  diagnosable without audio. */
    fun logLine(s: RecordingStats): String {
        // Seconds with one decimal, so 2350 ms prints as 2.4.
        val dur = String.format(Locale.US, "%.1f", s.durationMs / 1000.0)
        // "geen" is printed when no floor was measured.
        val floor = s.noiseFloor?.let { formatWhole(it) } ?: "geen"
        return "einde=${s.endedBy.label}, duur=$dur s, vloer=$floor, drempel=${formatWhole(s.evidenceThreshold)}, maxRms=${formatWhole(s.maxRms)}, spraak=${s.voicedMs} ms"
    }
}
