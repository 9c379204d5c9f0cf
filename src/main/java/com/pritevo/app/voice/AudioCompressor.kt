package com.pritevo.app.voice

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * Re-encodes raw 16 kHz mono PCM_16 audio to AMR-WB. A null result means the
 * device could not encode it; callers fall back to the raw PCM.
 */
object AudioCompressor {

    private const val TAG = "AudioCompressor"

    private const val MIME = ""

    private const val SAMPLE_RATE = 16_000

    private const val BIT_RATE = 23_850

    /**
     * One frame of 320 samples → 640 bytes of PCM16 mono. Input is fed to the
     * encoder in whole frames (the tail is padded).
     */
    private const val FRAME_BYTES = 640

    private const val TIMEOUT_US = 10_000L

    /**
     * Encoded output for a raw PCM16 take, or null when encoding fails.
     * Blocking.
     */
    fun encodeToAmrWb(pcm16: ByteArray): ByteArray? = runCatching {
        val format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1)
            .apply { setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE) }
        val codec = MediaCodec.createEncoderByType(MIME)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            drainEncode(codec, pcm16)
        } finally {
            // Failures while shutting the codec down, or stopping one never started, are ignored.
            runCatching { codec.stop() }
            runCatching { codec.release() }
        }
    }.onFailure {
        Log.w(TAG, "AMR-WB encode failed, caller should fall back to raw PCM", it)
    }.getOrNull()

    /**
     * Feed frame-aligned PCM into [codec] and collect the encoded output
     * until end-of-stream.
     */
    private fun drainEncode(codec: MediaCodec, pcm16: ByteArray): ByteArray {
        // Pad with silence up to a whole frame.
        val padded = if (pcm16.size % FRAME_BYTES == 0) {
            pcm16
        } else {
            pcm16.copyOf((pcm16.size + FRAME_BYTES - 1) / FRAME_BYTES * FRAME_BYTES)
        }

        val out = ByteArrayOutputStream()
        val info = MediaCodec.BufferInfo()
        var fed = 0
        var inputDone = false
        var outputDone = false

        while (!outputDone) {
            if (!inputDone) {
                val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                if (inIndex >= 0) {
                    if (fed < padded.size) {
                        val buf = codec.getInputBuffer(inIndex)
                            ?: error("null input buffer at index $inIndex")
                        buf.clear()
                        buf.put(padded, fed, FRAME_BYTES)
                        codec.queueInputBuffer(inIndex, 0, FRAME_BYTES, 0L, 0)
                        fed += FRAME_BYTES
                    } else {
                        codec.queueInputBuffer(
                            inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                        )
                        inputDone = true
                    }
                }
            }

            // Negative when no output buffer is available; the loop simply comes around again.
            val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            if (outIndex >= 0) {
                if (info.size > 0) {
                    val buf = codec.getOutputBuffer(outIndex)
                        ?: error("null output buffer at index $outIndex")
                    val chunk = ByteArray(info.size)
                    buf.position(info.offset)
                    buf.get(chunk)
                    out.write(chunk)
                }
                codec.releaseOutputBuffer(outIndex, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    outputDone = true
                }
            }
        }
        return out.toByteArray()
    }
}
