package com.pritevo.app.shield

import com.pritevo.app.shield.pack.LiveVerdict
import com.pritevo.app.shield.pack.ModelMode

/**
 * The live-verdict combinator: decides the final assessment from the heuristic+model
 * assessment and the live pack verdict.
 */
object LiveShieldDecision {

    /** Score floor of a live band-1 block. */
    const val BAND1_SCORE = 0.95f

    /** Score floor when the model alone carries a HIGH under a live model policy. */
    const val MODEL_SCORE = 0.85f

    /**
     * [own] = heuristic+model assessment; [model] = the raw model assessment, null when the
     * model was not consulted; [live] = the pack runtime verdict for this message. Absent ⇒
     * [own] stands.
     */
    fun apply(
        message: IncomingMessage,
        own: ScamAssessment,
        model: ScamAssessment?,
        live: LiveVerdict?,
    ): ScamAssessment {
        // Only with no live verdict does own pass through unchanged. Every other path rebuilds the
        // assessment from the pack result.
        if (live == null) return own
        val by = "pack:${live.version}"
        val packBand = live.verdict.band
        // The model may carry a HIGH alone only when the pack found nothing, the policy runs
        // the model live with no allow list, and the sender is not a known contact.
        val modelAlone = packBand == "none" && live.policy.modelBand2 == ModelMode.LIVE &&
            live.policy.allow.isEmpty() && !message.fromKnownContact &&
            model?.band == ScamBand.HIGH
        // Order matters: a band-1 pack hit wins before the model-alone check.
        return when {
            // Example: own score 0.60 gives 0.95 and HIGH; own score 0.97 stays 0.97.
            packBand == "1" -> ScamAssessment(
                maxOf(own.score, BAND1_SCORE),
                ScamBand.HIGH,
                own.category,
                own.signals,
                by,
                own.band,
                by,
            )
            modelAlone -> ScamAssessment(
                maxOf(own.score, MODEL_SCORE),
                ScamBand.HIGH,
                own.category,
                own.signals,
                "$by:model",
                own.band,
                by,
            )
            else -> ScamAssessment(
                minOf(own.score, 0.49f),
                ScamBand.LOW,
                null,
                own.signals,
                null,
                own.band,
                by,
            )
        }
    }
}
