package com.pritevo.app.proactive

/**
 * Pure router that decides which outcome a possible re-ask must take.
 * Contains no state and no inference; it only classifies.
 *
 * The four outcomes are mutually exclusive and encode these priority rules:
 *
 * - Medication: if coverage already proves the dose was taken, the re-ask is
 *   suppressed. For a medication trigger only that coverage applies; the
 *   opt-out and same-topic guards do not apply.
 * - Other types: opt-out suppresses first, even when the topic is already
 *   answered, because a domain opt-out must not leak a "that topic is done"
 *   closure.
 */
object ReaskGuard {

    enum class Verdict { PROCEED, STOP_DOSE_TAKEN, CLOSE_SAME_TOPIC, STOP_OPTED_OUT }

    fun decide(
        sourceType: TriggerSourceType,
        medicationCovered: Boolean,
        sameTopicAnswered: Boolean,
        domainOptedOut: Boolean,
    ): Verdict = when (sourceType) {
        // For medication, only coverage can stop the re-ask. Opt-out and an answered topic are
        // ignored here.
        TriggerSourceType.MEDICATION ->
            if (medicationCovered) Verdict.STOP_DOSE_TAKEN else Verdict.PROCEED
        else -> when {
            // This check must stay before sameTopicAnswered. That way an opted-out domain yields
            // STOP_OPTED_OUT and never leaks a CLOSE_SAME_TOPIC closure.
            domainOptedOut -> Verdict.STOP_OPTED_OUT
            sameTopicAnswered -> Verdict.CLOSE_SAME_TOPIC
            else -> Verdict.PROCEED
        }
    }
}
