package com.pritevo.app.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.OnboardingPreferences
import com.pritevo.app.data.Profile
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.proactive.AppointmentTriggerSource
import com.pritevo.app.proactive.CheckNotification
import com.pritevo.app.proactive.DeferredTriggerRecheckWorker
import com.pritevo.app.proactive.DomainOptOut
import com.pritevo.app.proactive.InteractionTimeoutSweeper
import com.pritevo.app.proactive.MorningCheckOwner
import com.pritevo.app.proactive.PendingMorningWellnessCheckIn
import com.pritevo.app.proactive.PhoneBusy
import com.pritevo.app.proactive.ProactiveInteraction
import com.pritevo.app.proactive.ProactiveOverlayActivity
import com.pritevo.app.proactive.QuietGuard
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private var pendingProactiveInteraction: Pair<ProactiveInteraction, TriggerCandidate>? = null

    @Volatile
    private var proactiveHandoffActive = false

    internal val ctx: Application = application

    private val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()

    // Bij het openen van de app: verlopen deferred triggers opruimen, wachtende proactieve
    // interacties hervatten en anders de uitgestelde ochtendcheck-in afspelen.
    private suspend fun checkPendingProactiveInteractionsAsync() {
        // Re-entry guard: while an interaction is already held, nothing runs, not even the expiry
        // sweep below.
        if (pendingProactiveInteraction != null) return
        val db = NareaDatabase.get(ctx)
        val interactionDao = db.proactiveInteractionDao()
        val triggerDao = db.triggerCandidateDao()
        // One timestamp for the whole pass, so expiry, quiet and replay checks all judge the same
        // moment.
        val now = System.currentTimeMillis()

        // Verlopen deferred triggers op EXPIRED zetten en hun melding intrekken.
        for (trigger in triggerDao.deferredCandidates()) {
            if (DeferredTriggerRecheckWorker.sweepExpires(
                    trigger.sourceType, trigger.validUntil, trigger.scheduledAt, now,
                )
            ) {
                triggerDao.upsert(trigger.copy(status = TriggerStatus.EXPIRED))
                CheckNotification.cancel(ctx, trigger.id)
            }
        }

        // Veiligheidsnet: gevuurde interacties die nooit een uitkomst kregen laten verlopen;
        // een fout hierbij wordt genegeerd.
        runCatching { InteractionTimeoutSweeper.sweep(ctx, now) }

        for (interaction in interactionDao.awaitingResponse()) {
            // An interaction whose trigger row is gone is skipped but stays awaiting, so it is met
            // again on each open.
            val trigger = triggerDao.get(interaction.triggerId) ?: continue
            val quiet = QuietGuard.check(
                ctx, trigger.sourceType, now, trigger.scheduledAt, trigger.sourceReferenceId,
                true,
            )
            if (quiet.quiet) {
                runCatching {
                    DecisionLog.record(
                        ctx, DecisionLog.appOpenSkippedQuiet(trigger.sourceType.name, quiet.reason ?: "stil"),
                    )
                }
                // Quiet skips do not resolve the interaction; it stays awaiting for a later open.
                continue
            }
            // Opt-outs gelden ook voor dit pad. Geblokkeerd = de interactie wordt dismissed,
            // zodat hij niet bij elke volgende app-open opnieuw wordt opgepakt.
            val blocked = runCatching { DomainOptOut.blocks(ctx, trigger.sourceType, trigger.spokenMessage) }
                .getOrDefault(false)
            if (blocked) {
                runCatching {
                    // If resolving fails, the interaction is still awaiting and is retried on the
                    // next open.
                    interactionDao.resolve(interaction.id, "trigger.dismiss", null, now)
                }
                continue
            }
            // Tijdens een telefoongesprek niet spreken: de interactie blijft wachten en wordt
            // bij de volgende app-open opnieuw opgepakt.
            if (PhoneBusy.isInCall(ctx)) {
                runCatching { DecisionLog.record(ctx, DecisionLog.deferredBusy(trigger.sourceType.name, true)) }
                continue
            }

            // Check-ins met keuze-opties gaan via de overlay in plaats van de chat.
            if (trigger.interactionOptions.isNotEmpty()) {
                // Set before launching the overlay; pendingProactiveInteraction stays null, and
                // any later awaiting interactions wait for another open.
                proactiveHandoffActive = true
                ProactiveOverlayActivity.launchForSpokenNotification(ctx, trigger.id)
                return
            }

            // Een afspraakcheck krijgt een bericht dat opnieuw wordt opgebouwd vanaf het moment
            // van openen. Is de afspraak inmiddels begonnen dan valt hij stil, zonder bericht.
            var spoken = trigger.spokenMessage
            if (trigger.sourceType == TriggerSourceType.APPOINTMENT) {
                val commitment = trigger.sourceReferenceId
                    ?.let { db.commitmentDao().getById(it) }
                spoken = AppointmentTriggerSource.replayMessage(
                    trigger, commitment?.description, commitment?.dueAt, now,
                ) ?: run {
                    Log.i(TAG, "afspraak al begonnen, niet meer in de chat: ${trigger.id}")
                    continue
                }
            }
            // Held even when the text is not re-added, so the guard at the top stops further
            // passes.
            pendingProactiveInteraction = interaction to trigger
            // Al in de chat (lokaal in dit proces, overleeft kill niet):
            // niet opnieuw typen bij elke app-open. De pending-interactie blijft
            // voor straks.
            val alreadyShown = messages.any { !it.fromUser && it.text == spoken }
            if (!alreadyShown) addAndSpeak(spoken)
            return
        }

        // Geen wachtende interactie: de uitgestelde ochtendcheck-in afspelen als die klaarstaat
        // en er geen interview loopt.
        if (PendingMorningWellnessCheckIn.consume(ctx) && interviewStep == null) {
            val unanswered = sleepQuestionAlreadyInChat()
            val alreadyAnswered = sleepTopicAnsweredRecently(interactionDao, triggerDao, now)
            if (MorningCheckOwner.mayReplay(unanswered, alreadyAnswered)) {
                // A name "X" gives ", X"; a blank name gives "", so the greeting has no dangling
                // comma.
                val name = Profile.name(ctx).let { if (it.isBlank()) "" else ", $it" }
                // Without a finished interview the welcome replaces the greeting and sleep
                // question, and the interview starts at AGE.
                if (!OnboardingPreferences.isInterviewDone(ctx)) {
                    addAndSpeak(str(R.string.companion_morning_welcome_interview, name))
                    interviewStep = InterviewStep.AGE
                } else {
                    addAndSpeak(randomMorningGreeting(name))
                    addAndSpeak(randomSleepQuestion())
                }
            }
        }
    }

    companion object {
        private const val TAG = "CompanionViewModel"
    }

}
