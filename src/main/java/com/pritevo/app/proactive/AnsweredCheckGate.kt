package com.pritevo.app.proactive

/**
 * The "was it actually answered?" gate for proactive check nudges.
 *
 * Evidence a check WAS answered: a `RESOLVED` interaction that carries a `respondedAt`. Evidence
 * it was NOT answered: an [InteractionState.AWAITING_RESPONSE] interaction, or one whose resolved
 * action was a snooze.
 *
 * With no history yet, repeating is allowed. Pure + Android-free.
 */
object AnsweredCheckGate {

    private const val SNOOZE_MARKER = "snooze"

    /** Repeat allowed when there is no history, a response is still awaited, or a check was snoozed. */
    fun mayRepeat(interactions: List<ProactiveInteraction>): Boolean {
        // No history means a repeat is allowed.
        if (interactions.isEmpty()) return true
        // One awaiting interaction allows a repeat, even if others were answered.
        if (interactions.any { it.state == InteractionState.AWAITING_RESPONSE }) return true
        return interactions.any {
            // A case-insensitive substring match, so any resolved action containing "snooze"
            // counts.
            it.resolvedAction?.contains(SNOOZE_MARKER, ignoreCase = true) == true
        }
    }

    /** True iff no repeat is allowed and a resolved interaction with a recorded response exists. */
    fun wasAnswered(interactions: List<ProactiveInteraction>): Boolean {
        // This is the mirror of mayRepeat: false here wherever mayRepeat returns true.
        if (interactions.isEmpty()) return false // no history → conservative: allow
        // Awaiting a response, or snoozed → not answered → allow repeat.
        val stillPending = interactions.any { it.state == InteractionState.AWAITING_RESPONSE }
        if (stillPending) return false
        val snoozedOnly = interactions.any {
            it.resolvedAction?.contains(SNOOZE_MARKER, ignoreCase = true) == true
        }
        if (snoozedOnly) return false
        // A resolved interaction with a recorded response → truly answered → no repeat.
        return interactions.any {
            // Both conditions are required, so a RESOLVED interaction without respondedAt does not
            // count as answered.
            it.state == InteractionState.RESOLVED && it.respondedAt != null
        }
    }
}
