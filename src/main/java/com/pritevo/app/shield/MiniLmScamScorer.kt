/*
 * Classifies a message's text with an on-device ONNX model: the tokenizer turns it into token ids
 * plus a mask, the session returns logits for five labels, and softmax turns these into
 * probabilities. The scam score is one minus the benign probability, banded by two thresholds,
 * while the category comes from the most likely label. The tokenizer and session are built once in
 * the constructor from app assets, and close releases the session.
 */
package com.pritevo.app.shield

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.LongBuffer

/**
 * On-device scam scorer: a MiniLM classifier run by ONNX Runtime from a model
 * asset bundled with the app. If inference fails, a LOW assessment is returned.
 */
class MiniLmScamScorer(context: Context) : ScamScorer, AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val tokenizer: WordPieceTokenizer =
        WordPieceTokenizer.fromAssets(context, maxLen = MAX_LEN)
    /**
     * The whole model is read into memory, and the session is limited to two threads per operator.
     */
    private val session: OrtSession = context.assets.open(MODEL_ASSET).use { input ->
        val bytes = input.readBytes()
        env.createSession(bytes, OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2)
        })
    }
    /**
     * Cached so that classify feeds only the inputs the model declares.
     */
    private val inputNames: Set<String> = session.inputNames.toSet()

    override fun assess(message: IncomingMessage): ScamAssessment {
        val probs = try {
            classify(message.text)
        } catch (e: Throwable) {
            Log.e(TAG, "inference failed, deferring to heuristic", e)
            return ScamAssessment(0f, ScamBand.LOW, null, emptySet())
        }
        val benignIdx = LABELS.indexOf("benign")
        // Argmax over the probabilities; on a tie the lower index wins.
        var top = 0
        for (i in probs.indices) {
            if (probs[i] > probs[top]) top = i
        }
        // Example: benign 0.30 gives score 0.70, which is HIGH; benign 0.55 gives 0.45, which is
        // MEDIUM.
        val score = 1f - probs[benignIdx]
        // Band and category can disagree: benign 0.45 as the top label gives score 0.55, MEDIUM,
        // with no category.
        val category = if (top == benignIdx) null else CATEGORIES[top]
        val band = when {
            score >= HIGH_THRESHOLD -> ScamBand.HIGH
            score >= MEDIUM_THRESHOLD -> ScamBand.MEDIUM
            else -> ScamBand.LOW
        }
        // Signals stay empty for this scorer.
        return ScamAssessment(score, band, category, emptySet())
    }

    private fun classify(text: String): FloatArray {
        val encoded = tokenizer.encode(text)
        // The encoded arrays must hold exactly MAX_LEN values to fit this [1, MAX_LEN] shape.
        val shape = longArrayOf(1, MAX_LEN.toLong())
        val ids = OnnxTensor.createTensor(env, LongBuffer.wrap(encoded.inputIds), shape)
        val mask = OnnxTensor.createTensor(env, LongBuffer.wrap(encoded.attentionMask), shape)
        val typeIds = if ("token_type_ids" in inputNames) {
            OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(MAX_LEN)), shape)
        } else null
        try {
            val feed = linkedMapOf<String, OnnxTensor>(
                "input_ids" to ids,
                "attention_mask" to mask,
            )
            if (typeIds != null) feed["token_type_ids"] = typeIds
            // Keep only the inputs the model actually declares.
            val declared = feed.filterKeys { it in inputNames }
            session.run(declared).use { result ->
                @Suppress("UNCHECKED_CAST")
                val logits = (result[0].value as Array<FloatArray>)[0]
                return softmax(logits)
            }
        } finally {
            // The input tensors are closed whether run succeeds or throws; the result is closed by
            // use.
            ids.close(); mask.close(); typeIds?.close()
        }
    }

    private fun softmax(logits: FloatArray): FloatArray {
        // Subtracting the max keeps exp from overflowing; logits [2, 1] give about [0.731, 0.269].
        val max = logits.max()
        val exps = FloatArray(logits.size) { kotlin.math.exp((logits[it] - max)) }
        val sum = exps.sum()
        return FloatArray(exps.size) { exps[it] / sum }
    }

    override fun close() {
        runCatching { session.close() }
    }

    companion object {
        private const val TAG = "MiniLmScamScorer"
        private const val MODEL_ASSET = "scam/narea_scam_int8.onnx"
        private const val MAX_LEN = 64
        private const val HIGH_THRESHOLD = 0.65f
        private const val MEDIUM_THRESHOLD = 0.40f

        /**
         * Order must match CATEGORIES, since both are indexed by the same output position.
         */
        private val LABELS = listOf(
            "grandparent_emergency", "romance_pig_butchering",
            "authority_impersonation", "tech_support_trap", "benign",
        )
        private val CATEGORIES = listOf(
            ScamCategory.GRANDPARENT_EMERGENCY,
            ScamCategory.ROMANCE_PIG_BUTCHERING,
            ScamCategory.AUTHORITY_IMPERSONATION,
            ScamCategory.TECH_SUPPORT_TRAP,
            null, // benign -> no category
        )
    }
}
