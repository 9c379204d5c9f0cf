package com.pritevo.app.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

// Adaptive-capture substrate of the enrollment conversation. ONE bounded listening window: the
// PERSON owns the turn and finishes by going quiet.
// The answer is returned in TWO views:
//   • fullPcm   — every sample captured;
//   • speechPcm — ONLY the frames decided to be the person speaking, for the voice embedding.
class EnrollmentAnswerRecorder {

    companion object {
        const val SAMPLE_RATE = 16_000

        /** The person gets up to this long... */
        const val MAX_ANSWER_MS = 30_000L

        /** ...and is done after this much silence once they have started. */
        const val SILENCE_MS = 2_200L

        /** No speech at all within this window: give up. */
        const val NO_SPEECH_MS = 8_000L

        /**
         * Maps RMS to the 0..1 meter level; e.g. RMS 1500 shows as 0.5, and anything at or above
         * 3000 as full.
         */
        private const val LEVEL_FULL_SCALE = 3_000.0

        /** Samples at or above this magnitude count as CLIPPED. */
        const val CLIP_LEVEL = 32_000
    }

    data class Answer(val speechPcm: ShortArray, val fullPcm: ShortArray, val stats: ClipStats)

    /** Interrupts the listen: whatever was captured so far is still returned. */
    @Volatile
    private var stopRequested = false

    fun stop() {
        stopRequested = true
    }

    /** Measure the room before speaking: the lower median of the chunks' RMS. Returns the floor. */
    fun measureRoom(durationMs: Long = 3_000, onLevel: (Float) -> Unit = {}): Double? {
        val chunks = mutableListOf<Double>()
        capture(durationMs, onLevel) { buf, n, _ ->
            chunks += rms(buf, n)
            true
        }
        return EnrollmentAudio.roomFloor(chunks)
    }

    /**
     * Listen for one answer. Ends on [silenceMs] of quiet AFTER speech started, on [maxMs]
     * overall, after [noSpeechMs] with no speech at all, or on [stop]. [roomFloor] (from
     * [measureRoom]) anchors the speech gate. Chunks within the first 700 ms never count as speech.
     */
    fun recordAnswer(
        roomFloor: Double?,
        maxMs: Long = MAX_ANSWER_MS,
        silenceMs: Long = SILENCE_MS,
        noSpeechMs: Long = NO_SPEECH_MS,
        onLevel: (Float) -> Unit = {},
    ): Answer {
        val speechGate = EnrollmentAudio.speechGate(roomFloor)
        val chunkRms = mutableListOf<Double>()
        val chunkSpeech = mutableListOf<Boolean>()
        val chunkMs = mutableListOf<Long>()
        // Starts with room for 20 seconds of samples and grows past that, up to maxMs.
        val speech = ArrayList<Short>(SAMPLE_RATE * 20)
        val full = ArrayList<Short>(SAMPLE_RATE * 20)
        var clipped = 0L
        var total = 0L
        var speechStarted = false
        var silenceSince = -1L
        capture(maxMs, onLevel) { buf, n, elapsedMs ->
            val r = rms(buf, n)
            total += n
            for (i in 0 until n) if (Math.abs(buf[i].toInt()) >= CLIP_LEVEL) clipped++
            val loud = elapsedMs >= 700 && r > speechGate
            chunkRms += r
            chunkSpeech += loud
            // Chunk duration, e.g. 640 samples at 16 kHz is 40 ms.
            chunkMs += n * 1000L / SAMPLE_RATE
            for (i in 0 until n) full.add(buf[i])
            if (loud) {
                speechStarted = true
                silenceSince = -1L
                for (i in 0 until n) speech.add(buf[i])
            } else if (speechStarted) {
                // The silence timer starts at the first quiet chunk after speech, and a loud chunk
                // resets it to -1.
                if (silenceSince < 0) silenceSince = elapsedMs
                else if (elapsedMs - silenceSince > silenceMs) return@capture false
            } else if (elapsedMs > noSpeechMs) {
                return@capture false
            }
            true
        }
        return Answer(
            speech.toShortArray(), full.toShortArray(),
            EnrollmentAudio.stats(chunkRms, chunkSpeech, chunkMs, clipped, total),
        )
    }

    private fun capture(
        maxMs: Long,
        onLevel: (Float) -> Unit,
        onChunk: (buf: ShortArray, n: Int, elapsedMs: Long) -> Boolean,
    ) {
        // Reset here so a stop() from an earlier listen does not end this one at once; a stop()
        // issued before this line is lost.
        stopRequested = false
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuffer <= 0) throw IllegalStateException("no audio input available")
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            minBuffer * 2,
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("AudioRecord failed to initialize (missing RECORD_AUDIO permission?)")
        }
        // minBuffer is in bytes and samples are 16-bit, so one read returns at most half that many
        // shorts.
        val buf = ShortArray(minBuffer / 2)
        val start = System.currentTimeMillis()
        try {
            record.startRecording()
            while (!stopRequested) {
                // Elapsed time is taken before the read, so each chunk is stamped with when its
                // read began.
                val elapsed = System.currentTimeMillis() - start
                if (elapsed >= maxMs) break
                val n = record.read(buf, 0, buf.size)
                // Zero or error results are skipped, and the elapsed check still ends the loop at
                // maxMs.
                if (n <= 0) continue
                onLevel((rms(buf, n) / LEVEL_FULL_SCALE).coerceIn(0.0, 1.0).toFloat())
                if (!onChunk(buf, n, elapsed)) break
            }
        } finally {
            // stop() may throw, e.g. if recording never started, and release plus the final zero
            // level must still run.
            runCatching { record.stop() }
            record.release()
            onLevel(0f)
        }
    }

    private fun rms(buf: ShortArray, n: Int): Double {
        var sum = 0.0
        for (i in 0 until n) sum += buf[i].toDouble() * buf[i]
        // n is always positive here because capture skips empty reads.
        return Math.sqrt(sum / n)
    }
}
