package com.pritevo.app.voice

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.util.Log
import com.pritevo.app.data.Profile
import java.nio.FloatBuffer
import kotlin.math.sqrt

/**
 * On-device speaker embedding: a voiceprint model run by ONNX Runtime from a model asset bundled
 * with the app. It takes 16 kHz mono PCM and gives a unit-length vector of [embeddingDim] floats.
 * Without the asset the constructor throws [java.io.FileNotFoundException]; the callers then run
 * without a voice check.
 */
class VoiceprintEncoder(context: Context) : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession = context.assets.open(MODEL_ASSET).use { input ->
        val bytes = input.readBytes()
        env.createSession(bytes, OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2)
        })
    }
    private val inputName: String = session.inputNames.first()

    /** Length of the vectors [embed] returns, as the model's output declares it. */
    val embeddingDim: Int =
        (session.outputInfo.values.first().info as TensorInfo).shape.last().toInt()

    /**
     * The voiceprint of [pcm] (16 kHz, 16-bit mono), or null when the clip is shorter than
     * [MIN_SAMPLES] or inference fails.
     */
    fun embed(pcm: ShortArray): FloatArray? {
        if (pcm.size < MIN_SAMPLES) return null
        return try {
            val wave = FloatArray(pcm.size) { pcm[it] / 32768f }
            OnnxTensor.createTensor(env, FloatBuffer.wrap(wave), longArrayOf(1, wave.size.toLong())).use { tensor ->
                session.run(mapOf(inputName to tensor)).use { result ->
                    @Suppress("UNCHECKED_CAST")
                    val out = (result[0].value as Array<FloatArray>)[0]
                    normalized(out)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "voiceprint inference failed", e)
            null
        }
    }

    private fun normalized(v: FloatArray): FloatArray? {
        var s = 0f
        for (x in v) s += x * x
        val n = sqrt(s)
        if (n < 1e-9f || n.isNaN()) return null
        return FloatArray(v.size) { v[it] / n }
    }

    override fun close() {
        // Failures while closing are swallowed.
        runCatching { session.close() }
    }

    companion object {
        private const val TAG = "VoiceprintEncoder"
        private const val MODEL_ASSET = "voiceprint/speaker_embedding.onnx"

        /** Half a second at 16 kHz: less speech gives no usable voiceprint. */
        const val MIN_SAMPLES = 8_000

        /** Cosine similarity of two vectors; 0 when their sizes differ or one is zero. */
        fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
            if (a.size != b.size || a.isEmpty()) return 0f
            var dot = 0f
            var na = 0f
            var nb = 0f
            for (i in a.indices) {
                dot += a[i] * b[i]
                na += a[i] * a[i]
                nb += b[i] * b[i]
            }
            if (na == 0f || nb == 0f) return 0f
            return dot / (sqrt(na) * sqrt(nb))
        }

        /** The host's stored voiceprint, when there is one of [dim] floats; else null. */
        fun loadIfPresent(context: Context, dim: Int): FloatArray? =
            Profile.voiceprint(context)?.takeIf { it.size == dim }
    }
}
