package com.pritevo.app.shield

import android.util.Log
import com.pritevo.app.shield.pack.LiveVerdict
import com.pritevo.app.shield.pack.ShieldPackRuntime
import com.pritevo.app.shield.rules.ShieldRulesStore
import kotlin.comparisons.compareBy
import kotlin.comparisons.maxOf

/**
 * Scores a message with the heuristic and the model, then hands the result to
 * [LiveShieldDecision] together with the live pack verdict.
 *
 * Agreement policy:
 *  - heuristic has a concrete attack form or a blocked / lookalike host -> HIGH;
 *  - otherwise the higher band of heuristic/model, adjusted for known contacts.
 *
 * The model is not queried on delivered one-time codes
 * ([HeuristicScamScorer.isDeliveredOneTimeCode]) and on alert feed posts without an ask
 * ([HeuristicScamScorer.isFeedPostWithoutAsk]); the heuristic result stands there.
 */
class HybridScamScorer(
    private val model: ScamScorer,
    // Dependency-free defaults.
    private val live: (IncomingMessage) -> LiveVerdict? =
        { ShieldPackRuntime.liveDecision(it.text, it.sourcePackage) },
    /** Rule-set seam: a fresh heuristic is built from [ShieldRulesStore.current] for every message. */
    private val heuristicFactory: () -> HeuristicScamScorer = { HeuristicScamScorer(ShieldRulesStore.current()) },
) : ScamScorer {

    override fun assess(message: IncomingMessage): ScamAssessment {
        // The raw model assessment, if the model was consulted for this message.
        var modelAssessment: ScamAssessment? = null
        // The callback fires only when the model is consulted. On the two heuristic short-circuits
        // it never runs, so the live decision receives a null model.
        val own = assessOwn(message) { modelAssessment = it }
        // The live verdict is best-effort: null on any failure.
        val liveVerdict = runCatching { live(message) }.getOrNull()
        return LiveShieldDecision.apply(message, own, modelAssessment, liveVerdict)
    }

    /**
     * Heuristic+model assessment only; [LiveShieldDecision.apply] makes the final decision.
     */
    private fun assessOwn(
        message: IncomingMessage,
        onModel: (ScamAssessment) -> Unit,
    ): ScamAssessment {
        // A new heuristic is built on every call, so a rule-set swap applies from the very next
        // message.
        val heuristic = heuristicFactory()
        val h = heuristic.assess(message)

        // Delivered one-time code: the heuristic result is final.
        if (heuristic.isDeliveredOneTimeCode(message.text)) return h
        // Alert feed post without an ask: the heuristic result is final.
        if (heuristic.isFeedPostWithoutAsk(message)) return h

        // The raw model result is reported before any gating below. A model HIGH therefore still
        // reaches the live decision even when this method softens the merged band to LOW.
        val m = model.assess(message)
        onModel(m)

        // A [FINANCIAL_REDIRECTION] signal backed by a clear money ask in the text.
        val clearMoneyAsk = ScamSignal.FINANCIAL_REDIRECTION in h.signals &&
            heuristic.isClearMoneyAsk(message.text)
        val form = heuristic.matchedAttackForm(message)
        val url = heuristic.urlVerdict(message.text)
        // For known contacts a bare lookalike link is not enough. For other senders,
        // corroboratedLookalike decides alone.
        val lookalikeHit = if (message.fromKnownContact) {
            // A known contact's lookalike link counts only with an attack form or a call to act.
            (url.lookalikeOf != null || url.hyphenLookalikeOf != null) &&
                (form != null || heuristic.asksReaderToAct(message.text))
        } else {
            heuristic.corroboratedLookalike(message.text, h.signals, form != null) != null
        }
        val urlConcrete = lookalikeHit || url.blockedHost != null
        // Model-only surfacing requires >=2 co-fired heuristic signals; otherwise the merged
        // score is capped below the HIGH line and the band stays LOW.
        if (form == null && !urlConcrete && !message.fromKnownContact && h.signals.size < 2 &&
            !clearMoneyAsk
        ) {
            // Example: heuristic 0.30 and model 0.90 give 0.49 with band LOW, even if the model
            // said HIGH.
            val softened = maxOf(h.score, m.score).coerceAtMost(0.49f)
            return ScamAssessment(softened, ScamBand.LOW, null, h.signals)
        }

        val mergedBand = if (form != null || urlConcrete) ScamBand.HIGH
        else maxOf(h.band, m.band, compareBy { it.ordinal })
        val score = maxOf(h.score, m.score)
        val moneyAsk = heuristic.isExplicitMoneyAsk(message.text)
        val formImpliesMoneyAsk = form != null && form.id in MONEY_ATTACK_FORM_IDS
        // A concrete attack form or URL hit always blocks; otherwise known contacts get their own band.
        val band = if (form == null && !urlConcrete)
            bandForKnownContact(mergedBand, h.signals, message.fromKnownContact, moneyAsk)
        else ScamBand.HIGH
        // The model's category is tried first. The heuristic's category is used only when the
        // model's is not backed by the text.
        val category =
            assessOwnBacked(message, h, moneyAsk, formImpliesMoneyAsk, m.category)
                ?: assessOwnBacked(message, h, moneyAsk, formImpliesMoneyAsk, h.category)
        // This logs only when the bands differ; equal bands with different scores are not logged.
        if (h.band != m.band) Log.i(
            TAG,
            "scorer disagreement: heuristic=${h.band} model=${m.band} -> $band"
        )
        return ScamAssessment(score, band, category, h.signals, form?.id)
    }

    /**
     * Re-derives the category behind the known-contact gate, keeping it only when the text
     * backs it (a money ask, or an attack form that implies one).
     */
    private fun assessOwnBacked(
        message: IncomingMessage,
        h: ScamAssessment,
        moneyAsk: Boolean,
        formImpliesMoneyAsk: Boolean,
        candidate: ScamCategory?,
    ): ScamCategory? =
        categoryBackedByText(
            categoryForKnownContact(candidate, message.fromKnownContact),
            h.signals,
            moneyAsk || formImpliesMoneyAsk,
        )

    private companion object {
        const val TAG = "HybridScamScorer"
    }
}
