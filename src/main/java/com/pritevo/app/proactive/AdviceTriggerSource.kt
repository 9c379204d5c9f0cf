package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.net.SpokenAdvice
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * Builds the spoken-advice nudge as a [TriggerCandidate] with source type
 * [TriggerSourceType.ADVICE]. It is scheduled through the existing [TriggerScheduler] machinery;
 * this object only wraps the advice it is given.
 */
object AdviceTriggerSource {

    /**
     * These two are the targetActionId values of the accept and decline options built below.
     */
    const val ACTION_ACCEPT = "advice.accept"
    const val ACTION_DECLINE = "advice.decline"
    const val ADVICE_NO_ANSWER = "advice.no_answer"
    /** Context key the "why" of an advice is stored under. */
    const val WHY_KEY = "why"

    /**
     * The why-this-suggestion framing stored in a candidate's context JSON, or null when absent,
     * blank or unreadable.
     */
    fun whyOf(candidate: TriggerCandidate): String? = runCatching {
        // Missing JSON, JSON that is not an object, or a parse failure all yield null instead of
        // throwing.
        val context = candidate.contextJson?.let { Json.parseToJsonElement(it) } as? JsonObject
        (context?.get(WHY_KEY) as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /** The spoken message of the candidate. */
    fun templateWithContext(candidate: TriggerCandidate): String? = candidate.spokenMessage

    /**
     * Build the advice candidate. [scheduledAt] is the epoch-millis of today's nudge slot
     * (computed from wake-time by [AdviceScheduler]).
     */
    fun candidateFor(
        advice: SpokenAdvice,
        scheduledAt: Long,
        now: Long = System.currentTimeMillis(),
        lang: String = HostLanguage.current,
    ): TriggerCandidate {
        // The same advice in the same week always gives the same id; a new week start gives a new
        // one.
        val id = "advice_${advice.adviceId}_${advice.weekStart}"
        val spoken = advice.text
        val message = advice.text
        return TriggerCandidate(
            id = id,
            category = ConsentScope.WELLBEING_QUESTIONS,
            sourceType = TriggerSourceType.ADVICE,
            sourceReferenceId = advice.adviceId,
            title = HostLanguage.pick("Advies", "Advice", lang),
            spokenMessage = spoken,
            visualMessage = message,
            scheduledAt = scheduledAt,
            // Expires one week after the slot.
            validUntil = scheduledAt + 7 * 24 * 60 * 60 * 1000L,
            priority = Priority.P3,
            requiresExactTiming = false,
            interactionOptions = listOf(
                InteractionOption(
                    id = "advice_yes",
                    label = HostLanguage.pick("Ja, doe maar", "Yes, please do", lang),
                    // Carries the reminder text and notify preference along with the accept.
                    action = ACTION_ACCEPT,
                    parameters = buildMap {
                        put("adviceId", advice.adviceId)
                        put("weekStart", advice.weekStart)
                        // A blank reminder text is left out entirely rather than stored as an
                        // empty value.
                        advice.acceptReminderText?.takeIf { it.isNotBlank() }?.let {
                            put("reminderText", it)
                        }
                        // "notify" and "question" appear together or not at all.
                        if (advice.acceptNotifies) {
                            put("notify", "true")
                            put("question", advice.text)
                        }
                        // Stored as the text "true" or "false", like the other string-valued
                        // params.
                        put("formal", advice.formal.toString())
                    },
                ),
                InteractionOption(
                    id = "advice_no",
                    label = HostLanguage.pick("Liever niet", "I would rather not", lang),
                    action = ACTION_DECLINE,
                    parameters = mapOf("adviceId" to advice.adviceId, "weekStart" to advice.weekStart),
                ),
            ),
            status = TriggerStatus.PENDING,
            createdAt = now,
            // Persist the why and the never-say list alongside the advice identity.
            contextJson = kotlinx.serialization.json.buildJsonObject {
                put("adviceId", advice.adviceId)
                put("weekStart", advice.weekStart)
                // The list is flattened into one " | "-joined string, and the key is absent when
                // the list is empty.
                if (advice.neverSay.isNotEmpty()) put("neverSay", advice.neverSay.joinToString(" | "))
                // A blank why is not stored, matching whyOf, which treats blank as absent.
                advice.why?.takeIf { it.isNotBlank() }?.let { put(WHY_KEY, it) }
            }.toString(),
        )
    }
}
