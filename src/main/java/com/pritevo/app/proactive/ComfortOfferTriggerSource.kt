/*
 * Turns one step of the comfort ladder into a pending P2 trigger candidate under the
 * wellbeing-questions consent scope. The step's rung picks a Dutch or English sentence, the step's
 * time becomes the scheduled time, and the episode id ties all candidates of one episode together.
 */
package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage

/**
 * Maakt per trede van de troost-ladder een [TriggerCandidate].
 */
object ComfortOfferTriggerSource {

    /**
     * The index only feeds the id, so two steps of one episode given the same index get the same
     * id.
     */
    fun candidateFor(
        episodeId: String,
        index: Int,
        step: ComfortStep,
        offeredBy: String,
        lang: String = HostLanguage.current,
    ): TriggerCandidate {
        // Each branch returns its sentence twice, so the spoken and visual messages are always
        // identical.
        val (question, speech) = when (step.rung) {
            ComfortRung.OFFER_AGAIN -> {
                val q = HostLanguage.pick("Zal ik het berichtje van $offeredBy nog een keer voor je afspelen?",
                    "Shall I play the message from $offeredBy for you once more?", lang)
                q to q
            }
            ComfortRung.OFFER_CALL -> {
                val q = HostLanguage.pick(
                    "Zal ik $offeredBy voor je klaarzetten in de telefoon, dan kun je zelf even bellen?",
                    "Shall I get $offeredBy ready on the phone, so you can give them a call yourself?",
                    lang,
                )
                q to q
            }
            // Unlike the two offers, this message names no one and asks nothing.
            ComfortRung.ALERT_FAMILY -> {
                val q = HostLanguage.pick(
                    "Ik laat je familie even weten dat het vandaag niet zo lekker gaat. Dan weten zij het ook.",
                    "I will let your family know that today is not going so well. That way they know too.",
                    lang,
                )
                q to q
            }
        }

        // The id joins episode and index, so episode "e1" with index 2 gives "e1_2". createdAt
        // reads the wall clock rather than coming from the step.
        return TriggerCandidate(
            id = "${episodeId}_$index",
            category = ConsentScope.WELLBEING_QUESTIONS,
            sourceType = TriggerSourceType.COMFORT_OFFER,
            sourceReferenceId = episodeId,
            title = HostLanguage.pick("Even bij je blijven", "Staying with you", lang),
            spokenMessage = question,
            visualMessage = speech,
            scheduledAt = step.at,
            validUntil = null,
            priority = Priority.P2,
            requiresExactTiming = false,
            interactionOptions = emptyList(),
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis(),
            // De naam van de trede als context.
            contextJson = step.rung.name,
        )
    }
}
