package com.pritevo.app.memory

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import com.pritevo.app.shield.WordPieceTokenizer
import java.nio.LongBuffer
import kotlin.math.sqrt

/**
 * On-device sentence embedder: a MiniLM sentence encoder run by ONNX Runtime from a model asset
 * bundled with the app, mean-pooled over the attention mask and L2-normalised. The model is
 * loaded on first use; without the asset (or when it fails to load or run) [embed] answers null
 * and callers keep their no-embedding path.
 */
class MemoryEmbedder(context: Context) : AutoCloseable {

    private val appContext = context.applicationContext

    private class Model(
        val env: OrtEnvironment,
        val tokenizer: WordPieceTokenizer,
        val session: OrtSession,
        val inputNames: Set<String>,
    )

    private val model: Lazy<Model?> = lazy { load() }

    private fun load(): Model? = try {
        // The asset is read before the runtime is touched, so a build without the model never
        // loads the native library.
        val bytes = appContext.assets.open(MODEL_ASSET).use { it.readBytes() }
        val env = OrtEnvironment.getEnvironment()
        val session = env.createSession(bytes, OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2)
        })
        val tokenizer = WordPieceTokenizer.fromAssets(appContext, vocabAsset = VOCAB_ASSET, maxLen = MAX_LEN)
        Model(env, tokenizer, session, session.inputNames.toSet())
    } catch (e: Throwable) {
        Log.i(TAG, "no embedding model: ${e.javaClass.simpleName}")
        null
    }

    /** The sentence vector of [text], or null for blank text, no model or a failed run. */
    fun embed(text: String): FloatArray? {
        if (text.isBlank()) return null
        val m = model.value ?: return null
        return try {
            run(m, text)
        } catch (e: Throwable) {
            Log.w(TAG, "embedding failed: ${e.javaClass.simpleName}")
            null
        }
    }

    private fun run(m: Model, text: String): FloatArray {
        val encoded = m.tokenizer.encode(text)
        val shape = longArrayOf(1, MAX_LEN.toLong())
        val ids = OnnxTensor.createTensor(m.env, LongBuffer.wrap(encoded.inputIds), shape)
        val mask = OnnxTensor.createTensor(m.env, LongBuffer.wrap(encoded.attentionMask), shape)
        val typeIds = if ("token_type_ids" in m.inputNames) {
            OnnxTensor.createTensor(m.env, LongBuffer.wrap(LongArray(MAX_LEN)), shape)
        } else null
        try {
            val feed = linkedMapOf<String, OnnxTensor>("input_ids" to ids, "attention_mask" to mask)
            if (typeIds != null) feed["token_type_ids"] = typeIds
            m.session.run(feed.filterKeys { it in m.inputNames }).use { result ->
                // last_hidden_state: [1][tokens][hidden]
                @Suppress("UNCHECKED_CAST")
                val hidden = (result[0].value as Array<Array<FloatArray>>)[0]
                return meanPool(hidden, encoded.attentionMask)
            }
        } finally {
            ids.close(); mask.close(); typeIds?.close()
        }
    }

    private fun meanPool(hidden: Array<FloatArray>, mask: LongArray): FloatArray {
        val out = FloatArray(hidden[0].size)
        var count = 0
        for (t in hidden.indices) {
            if (mask[t] == 0L) continue
            count++
            for (d in out.indices) out[d] += hidden[t][d]
        }
        if (count > 0) for (d in out.indices) out[d] /= count
        val norm = sqrt(out.fold(0f) { acc, v -> acc + v * v })
        if (norm > 0f) for (d in out.indices) out[d] /= norm
        return out
    }

    override fun close() {
        if (model.isInitialized()) runCatching { model.value?.session?.close() }
    }

    companion object {
        private const val TAG = "MemoryEmbedder"
        private const val MODEL_ASSET = "memory/sentence_minilm_int8.onnx"
        private const val VOCAB_ASSET = "memory/vocab.txt"
        private const val MAX_LEN = 128

        /** Cosine of the angle between [a] and [b]; 0 for vectors of different size or zero length. */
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
    }
}
