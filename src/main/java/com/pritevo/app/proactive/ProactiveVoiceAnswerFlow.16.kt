package com.pritevo.app.proactive

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.data.HouseholdSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ProactiveVoiceAnswerFlow {
    private data class CheckReply(
        val text: String,
        val checkAnswered: Boolean?,
        val hostDistressed: Boolean = false,
        val distressKind: String? = null,
        val crisisStep: String? = null,
    )

    private val unconfirmedDedupe = UnconfirmedUrgent.Dedupe()

    private fun escalateUnconfirmedUrgent(
        context: Context,
        trigger: TriggerCandidate,
        text: String,
    ) = escalateUnconfirmedUrgent(
        context = context,
        checkId = trigger.id,
        source = trigger.sourceType,
        question = trigger.spokenMessage,
        text = text,
    )

    /**
     * Escaleert een urgente check waarop geantwoord werd zonder herkende stem.
     * Dezelfde tekst voor dezelfde check wordt maar één keer geëscaleerd.
     */
    private fun escalateUnconfirmedUrgent(
        context: Context,
        checkId: String,
        source: TriggerSourceType?,
        question: String,
        text: String,
    ) {
        /**
         * Blank text is never escalated, and repeating the same text for the same check does not
         * post again while this object lives.
         */
        if (text.isBlank() || !unconfirmedDedupe.shouldEscalate(checkId, text)) return
        /**
         * With no source type the subject falls back to CONVERSATION.
         */
        val subject = source?.let { UnconfirmedUrgent.escalationFor(it).subject }
            ?: "CONVERSATION"
        /**
         * A failed journal write is swallowed so the escalation still proceeds.
         */
        runCatching {
            DeliveryJournal.record(
                context,
                checkId,
                "noodzin zonder herkende stem: escalatie, check blijft open",
            )
        }
        val appContext = context.applicationContext
        /**
         * Without a household id nothing is posted, though the journal entry above is already
         * written.
         */
        val homeId = HouseholdSession.householdId(appContext) ?: return
        /**
         * The time is taken before launching, so firedAtMs marks when the answer arrived, not when
         * the request ran.
         */
        val nowMs = System.currentTimeMillis()
        CoroutineScope(Dispatchers.IO).launch {
            // Fire-and-forget: a failed post is dropped without retry.
            runCatching {
                BackendClient(appContext).postUnconfirmedUrgentEscalation(
                    homeId = homeId,
                    checkId = checkId,
                    subject = subject,
                    question = question,
                    text = text,
                    firedAtMs = nowMs,
                )
            }
        }
    }

    private fun postProactiveCheckResultAsync(
        context: Context,
        trigger: TriggerCandidate,
        transcript: String,
        companionReply: String,
    ) {
        val appContext = context.applicationContext
        val homeId = HouseholdSession.householdId(appContext) ?: return
        val checkType = trigger.sourceType.name
        val triggerId = trigger.sourceReferenceId
        val question = trigger.spokenMessage
        val nowMs = System.currentTimeMillis()
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                BackendClient(appContext).postProactiveCheckResult(
                    homeId = homeId,
                    candidateId = trigger.id,
                    question = question,
                    transcript = transcript,
                    companionReply = companionReply,
                    checkType = checkType,
                    triggerId = triggerId,
                    firedAtMs = nowMs,
                )
            }
        }
    }

    // Haalt alleen de melding weg; de stemladder van deze trigger blijft lopen.
    private fun cancelNotificationKeepingLadder(context: Context, trigger: TriggerCandidate) {
        val nm = NotificationManagerCompat.from(context)
        // The notification id is the hash of the trigger id, the same one cancelNotification uses.
        nm.cancel(trigger.id.hashCode())
    }

    private fun cancelNotification(context: Context, trigger: TriggerCandidate) {
        val nm = NotificationManagerCompat.from(context)
        nm.cancel(trigger.id.hashCode())
        // Unlike cancelNotificationKeepingLadder, this also stops the voice ladder for the
        // trigger.
        ProactiveVoiceLadder.clear(context, trigger.id)
    }
}
