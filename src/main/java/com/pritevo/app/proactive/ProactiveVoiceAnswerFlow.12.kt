package com.pritevo.app.proactive

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.ui.SosCancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

object ProactiveVoiceAnswerFlow {

    /** Actieve crisisvangnet, null als er niets loopt (zie CrisisSession). */
    @Volatile
    private var crisis: CrisisSession? = null

    /** Actieve popup-luisterbegroting, null als er niets loopt (zie PopupListenBudget). */
    @Volatile
    private var listenBudget: PopupListenBudget? = null

    /**
     * Verwerkt een herkend antwoord: zet de status om via resolveFreeText en voert pas daarna,
     * als dat gelukt is, de vervolgstappen uit.
     */
    private suspend fun finish(
        context: Context,
        db: NareaDatabase,
        trigger: TriggerCandidate,
        interaction: ProactiveInteraction,
        transcript: String,
        reply: String,
        // Urgente check zonder bevestigd antwoord: niet als antwoord tellen, wel escaleren.
        unconfirmedUrgent: Boolean = false,
    ) {
        // Returns before resolveFreeText, so the interaction is not marked answered and no outcome
        // is reported.
        if (unconfirmedUrgent) {
            // Alleen escaleren en in het journaal vastleggen; de check blijft open.
            escalateUnconfirmedUrgent(context, trigger, transcript)
            // A journal failure is swallowed so it cannot undo the escalation already done.
            runCatching {
                DeliveryJournal.record(
                    context,
                    trigger.id,
                    "noodzin zonder herkende stem: niet als antwoord geteld, check blijft open",
                )
            }
            return
        }
        val answered = ResponseHandler.resolveFreeText(
            db.proactiveInteractionDao(),
            interaction.id,
            transcript,
            reply,
            System.currentTimeMillis(),
        )
        // When resolveFreeText returns false, nothing is closed or reported and the notification
        // stays.
        if (answered) {
            noteCrisisFollowUpAnswered(context, trigger, transcript)
            // Dit antwoord toont dat de host bereikbaar is; fouten hier worden genegeerd.
            runCatching { noteHostIsUp(context, trigger.sourceType, false) }
            // Pas na resolveFreeText opruimen.
            closeAfterFreeTextAnswer(context, trigger.id, trigger.sourceType)
            QuestionOutcomeReporter.report(context, trigger.id, trigger.sourceType, QuestionOutcome.BEANTWOORD)
            postProactiveCheckResultAsync(context, trigger, transcript, reply)
            MealReported.noteAnswer(context, transcript, trigger.sourceType, trigger.sourceReferenceId)
        }
    }

    /**
     * Ruimt na een geslaagd vrij-tekst-antwoord de melding, de ochtendcheck en de spraakladder op.
     */
    internal fun closeAfterFreeTextAnswer(context: Context, triggerId: String, sourceType: TriggerSourceType) {
        // The notification is cancelled by the hash of triggerId, so it must have been posted
        // under that same id.
        NotificationManagerCompat.from(context).cancel(triggerId.hashCode())
        if (MorningCheckEscalation.silentUntilDeadline(sourceType)) {
            runCatching { MorningCheckLedger.onAnswered(context, triggerId) }
        }
        if (!sourceType.usesAlarmAudio) {
            ProactiveVoiceLadder.clear(context, triggerId)
        }
    }

    /**
     * Luistert herhaaldelijk tot het venster verstrijkt of een annuleerwoord gehoord wordt; true
     * alleen bij een annuleerwoord. Komt er binnen de resterende tijd geen resultaat, dan false.
     * Zonder transcript wordt kort gewacht en opnieuw geluisterd.
     */
    internal suspend fun heardCancelWithin(context: Context, windowMs: Long = 7_000L): Boolean {
        // The deadline is fixed once, and each pass gets only the time left, so the whole loop
        // stays within windowMs. With 7000 ms and a first listen of 5000 ms, the next one gets at
        // most 2000 ms.
        val deadline = System.currentTimeMillis() + windowMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0L) return false
            // A listen that outlasts the remaining time yields null and ends the wait with false.
            val heard = withTimeoutOrNull(left) { listenOnce(context) } ?: return false
            val text = heard.transcriptOrNull()
            if (text != null && SosCancel.isCancel(text)) return true
            // Only an empty result pauses 200 ms; a transcript without a cancel word listens again
            // at once.
            if (text == null) delay(200)
        }
    }

    /**
     * Eén luisterbeurt. Binnen een actieve popup-begroting loopt die via [PopupListenBudget],
     * anders rechtstreeks zonder begroting.
     */
    private suspend fun listenOnce(
        context: Context,
        yieldToChat: Boolean = true,
        noSpeechMs: Long? = null,
        shortForeignCounts: Boolean = false,
        noPrintGate: Boolean = false,
        options: List<InteractionOption> = emptyList(),
    ): HeardResult {
        // The budget is used only when one is set and applies() accepts the current crisis state.
        val budget = listenBudget?.takeIf {
            PopupListenBudget.applies(false, crisis != null, !yieldToChat)
        }
        if (budget != null) {
            return budget.listen {
                listenOnceUnbudgeted(context, yieldToChat, noSpeechMs, shortForeignCounts, noPrintGate, options)
            }
        }
        return listenOnceUnbudgeted(context, yieldToChat, noSpeechMs, shortForeignCounts, noPrintGate, options)
    }
}
