/*
 * Chooses one delivery channel for a trigger candidate from its source type, priority and options
 * and from the phone's state; the rules in select are tried top to bottom and the first match
 * wins.
 */
package com.pritevo.app.proactive

object DeliverySelector {
    private val ALWAYS_VOICE_REPEAT = setOf(
        TriggerSourceType.GENERIC_ALARM,
        TriggerSourceType.HYDRATION_CHECK,
        TriggerSourceType.GOODNIGHT
    )
    /**
     * Soorten met keuzeopties die bij open chat toch in het gesprek geleverd
     * mogen worden in plaats van als overlay.
     */
    private val MAY_JOIN_CONVERSATION = setOf(
        TriggerSourceType.WELLBEING_CHECKIN,
        TriggerSourceType.JOURNAL_FOLLOWUP,
        TriggerSourceType.JOURNAL_PATTERN
    )

    fun select(
        candidate: TriggerCandidate,
        chatVisible: Boolean,
        activePhoneCall: Boolean,
        idleOrLocked: Boolean
    ): DeliveryChannel = when {
        candidate.sourceType in ALWAYS_VOICE_REPEAT -> DeliveryChannel.VOICE_REPEAT
        // During a phone call, priorities below P4 become a silent card, while P4 and higher fall
        // through to the rules below.
        activePhoneCall && candidate.priority < Priority.P4 -> DeliveryChannel.SILENT_CARD
        candidate.interactionOptions.isNotEmpty() &&
            candidate.sourceType !in MAY_JOIN_CONVERSATION -> DeliveryChannel.OVERLAY
        chatVisible && !idleOrLocked -> DeliveryChannel.IN_CHAT
        else -> DeliveryChannel.OVERLAY
    }
}
