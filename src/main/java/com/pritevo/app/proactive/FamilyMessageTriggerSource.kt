/*
 * Turns an incoming family message into a pending P2 trigger candidate, using the same
 * sender-plus-message text for both spoken and visual output, with the wording chosen through
 * HostLanguage.pick.
 */
package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import java.util.UUID

object FamilyMessageTriggerSource {
    fun candidateFor(senderName: String, messageText: String, receivedAt: Long, lang: String = HostLanguage.current): TriggerCandidate {
        val spoken = HostLanguage.pick("Bericht van $senderName: $messageText", "Message from $senderName: $messageText", lang)
        // scheduledAt is the time the message was received and createdAt is the moment this
        // candidate is built; every call gets a fresh random UUID as its id.
        return TriggerCandidate(
            id = UUID.randomUUID().toString(),
            category = ConsentScope.FAMILY_MESSAGES,
            sourceType = TriggerSourceType.FAMILY_MESSAGE,
            title = HostLanguage.pick("Familiebericht", "Family message", lang),
            spokenMessage = spoken,
            visualMessage = spoken,
            scheduledAt = receivedAt,
            priority = Priority.P2,
            requiresExactTiming = false,
            interactionOptions = emptyList(),
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis()
        )
    }
}
