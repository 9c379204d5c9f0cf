package com.pritevo.app.wellness

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.Profile
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.medication.MedicationCoverage
import com.pritevo.app.medication.MedicationIntakeClosure
import com.pritevo.app.medication.MedicationTakenElsewhere
import com.pritevo.app.presence.PresenceTracker
import com.pritevo.app.proactive.AnsweredCheckGate
import com.pritevo.app.proactive.AskBudget
import com.pritevo.app.proactive.AwaySuppression
import com.pritevo.app.proactive.CheckNotification
import com.pritevo.app.proactive.CheckPhrasing
import com.pritevo.app.proactive.DeliveryJournal
import com.pritevo.app.proactive.DomainOptOut
import com.pritevo.app.proactive.InteractionState
import com.pritevo.app.proactive.LadderConsentGate
import com.pritevo.app.proactive.LapsedCheckLog
import com.pritevo.app.proactive.MorningCheckEscalation
import com.pritevo.app.proactive.MorningCheckGuard
import com.pritevo.app.proactive.MorningWakeTriggerSource
import com.pritevo.app.proactive.PhoneBusy
import com.pritevo.app.proactive.ProactiveOverlayActivity
import com.pritevo.app.proactive.ProactiveSessionPlanner
import com.pritevo.app.proactive.ProactiveVoiceAnswerFlow
import com.pritevo.app.proactive.ProactiveVoiceLadder
import com.pritevo.app.proactive.QuietGuard
import com.pritevo.app.proactive.ReaskGuard
import com.pritevo.app.proactive.RepeatSkipNote
import com.pritevo.app.proactive.SameTopicGate
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.proactive.TurnGate

/**
 * Actieve herhaling: levert de vraag opnieuw via de overlay zolang de host
 * nog niet geantwoord heeft. De herhaling gaat opnieuw door **alle guards**,
 * want de wereld kan sinds de eerste melding veranderd zijn. Faalt één guard,
 * dan wordt de herhaling overgeslagen, uitgesteld of gestopt, niet alsnog
 * uitgesproken.
 */
internal suspend fun reaskTrigger(context: Context, triggerId: String) {
    val db = NareaDatabase.get(context)
    val trigger = db.triggerCandidateDao().get(triggerId) ?: run {
        // de oorspronkelijke trigger is weg → herhaling overslaan.
        ProactiveVoiceLadder.skipRepeat(context, triggerId)
        return
    }
    // A failed read yields null, not an empty list. The answered gate is then skipped (fail-open),
    // and `open` becomes empty, so no interaction gets resolved in the closing branches below.
    val interactions = runCatching { db.proactiveInteractionDao().forTrigger(triggerId) }.getOrNull()

    // De pure regel (AnsweredCheckGate) bepaalt of er herhaald mag worden.
    if (interactions != null && !AnsweredCheckGate.mayRepeat(interactions)) {
        // De herhaling wordt overgeslagen, maar niet in stilte: een notitie
        // in het bezorgjournaal.
        ProactiveVoiceLadder.skipRepeat(context, triggerId)
        val note = RepeatSkipNote.text(
            AnsweredCheckGate.wasAnswered(interactions),
            MorningCheckEscalation.silentUntilDeadline(trigger.sourceType),
        )
        runCatching {
            DeliveryJournal.record(context, triggerId, note)
        }
        return
    }
    // Toestemming ingetrokken tijdens de wacht → stil opruimen, geen herhaling.
    if (LadderConsentGate.mustStop(
            trigger.sourceType,
            runCatching { HealthConsent.allowsHealth(context) }.getOrDefault(true),
        )
    ) {
        ProactiveVoiceLadder.clear(context, triggerId)
        runCatching {
            DeliveryJournal.record(
                context, triggerId,
                "herhaling gestopt: geen toestemming voor gezondheidsgegevens",
            )
        }
        return
    }

    // Medicatie: haal innames van elders op VOORDAT de covered-gate leest.
    // Best-effort.
    if (trigger.sourceType == TriggerSourceType.MEDICATION) {
        // This runs before the coverage check, so a dose recorded on another device already
        // counts. If the pull fails, coverage reads only local state.
        runCatching { MedicationTakenElsewhere.pullFromServer(context) }
    }

    // Medicatie-herhaling-guard — alleen relevant voor MEDICATION:
    val covered = trigger.sourceType == TriggerSourceType.MEDICATION &&
        runCatching { MedicationCoverage.isCovered(context, trigger) }.getOrDefault(false)

    // De host heeft dit domein afgezegd → de kandidaatmelding wordt niet
    // meer herhaald.
    val optedOut = runCatching {
        DomainOptOut.blocks(context, trigger.sourceType, trigger.spokenMessage)
    }.getOrDefault(false)

    // Zelfde onderwerp al beantwoord door een andere trigger → deur dicht voor
    // deze herhaling. Faalt fail-OPEN (null = ga door): geen suppressie zonder
    // bewijs.
    val sameTopic = if (trigger.sourceType == TriggerSourceType.MEDICATION) null else
        runCatching {
            SameTopicGate.find(context, trigger, System.currentTimeMillis(), trigger.scheduledAt)
        }.getOrNull()

    // Open interacties voor deze trigger (voor de zelfde-topic- en
    // opt-out-afsluiting).
    val open = (interactions ?: emptyList())
        .filter { it.state == InteractionState.AWAITING_RESPONSE }

    when (ReaskGuard.decide(trigger.sourceType, covered, sameTopic != null, optedOut)) {
        ReaskGuard.Verdict.CLOSE_SAME_TOPIC -> {
            // The non-null assertion depends on ReaskGuard returning CLOSE_SAME_TOPIC only when it
            // was passed sameTopic != null. Any other outcome throws here.
            val win = sameTopic!!
            open.forEach {
                runCatching { SameTopicGate.resolveWithExisting(context, it.id, win) }
            }
            runCatching {
                ProactiveVoiceAnswerFlow
                    .closeAfterFreeTextAnswer(context, triggerId, trigger.sourceType)
            }
            runCatching {
                DecisionLog.record(
                    context,
                    DecisionLog.companionSkippedSameTopic(trigger.sourceType.name),
                )
                DeliveryJournal.record(
                    context, triggerId,
                    "herhaling gestopt: zelfde onderwerp al beantwoord " +
                        "(${win.sourceType.name})",
                )
            }
            return
        }
        ReaskGuard.Verdict.STOP_OPTED_OUT -> {
            // Afsluiting van de open melding (weggeklikt → expired).
            val now = System.currentTimeMillis()
            // Every open interaction is resolved with the same timestamp. A failure on one does
            // not stop the others or the rest of the cleanup.
            open.forEach {
                runCatching {
                    db.proactiveInteractionDao().resolve(
                        it.id, "trigger.dismiss", null, now,
                    )
                }
            }
            ProactiveVoiceLadder.clear(context, triggerId)
            runCatching {
                db.triggerCandidateDao().upsert(trigger.copy(status = TriggerStatus.EXPIRED))
            }
            runCatching { CheckNotification.cancel(context, triggerId) }
            runCatching {
                DeliveryJournal.record(
                    context, triggerId,
                    "herhaling gestopt: onderwerp afgezegd door de host",
                )
            }
            return
        }
        ReaskGuard.Verdict.STOP_DOSE_TAKEN -> {
            // De dosis is ondertussen genomen → sluiten via closeCovered; een
            // niet-numerieke referentie gaat als -1 door.
            runCatching {
                // A null or non-numeric reference becomes -1, for example "12" → 12 and "abc" →
                // -1. A parse failure then still reaches closeCovered instead of skipping the
                // closure.
                val medId = trigger.sourceReferenceId?.toIntOrNull() ?: -1
                MedicationIntakeClosure.closeCovered(context, medId)
            }
            ProactiveVoiceLadder.clear(context, triggerId)
            runCatching {
                DeliveryJournal.record(context, triggerId, "herhaling gestopt: al ingenomen")
            }
            return
        }
        else -> {
            // Plafond van de wekladder bereikt → ladder stoppen.
            if (ProactiveVoiceLadder.wakeCeilingReached(
                    context, triggerId, trigger.sourceType, System.currentTimeMillis(),
                )
            ) {
                runCatching {
                    // The repeat count is read before clear runs.
                    DecisionLog.record(
                        context,
                        DecisionLog.wakeLadderStopped(
                            ProactiveVoiceLadder.repeatsDone(context, triggerId),
                        ),
                    )
                }
                ProactiveVoiceLadder.clear(context, triggerId)
                return
            }
        }
    }

    // Stiltevenster en ochtendvloer: blokkeert de guard, dan wordt de
    // herhaling overgeslagen.
    val quiet = runCatching {
        QuietGuard.check(
            context, trigger.sourceType, System.currentTimeMillis(),
            trigger.scheduledAt, trigger.sourceReferenceId,
            true,
        )
    }.getOrNull()
    // A null result (the check threw) does not block, so the repeat goes on.
    if (quiet?.quiet == true) {
        ProactiveVoiceLadder.skipRepeat(context, triggerId)
        val reason = quiet.reason ?: "stil"
        runCatching {
            DecisionLog.record(context, DecisionLog.repeatSkippedQuiet(trigger.sourceType.name, reason))
            DeliveryJournal.record(
                context, triggerId,
                "herhaling overgeslagen: stiltevenster/ochtendvloer ($reason)",
            )
        }
        return
    }

    // Aanwezigheid verversen en uitlezen (fail-open op "thuis").
    runCatching { PresenceTracker.refresh(context) }
    // Both presence reads default to false, which treats the host as home and on the home network.
    val awayNow = runCatching { PresenceTracker.isAway(context) }
        .getOrDefault(false)
    val offHomeNow = runCatching {
        PresenceTracker.offHomeNetworkNow(context)
    }.getOrDefault(false)

    // Away-aware herhaling:
    //   - PROCEED → doorgaan
    //   - DROP → de herhaling vervalt (gelogd als verlopen check)
    //   - anders → 15 min later opnieuw kijken
    val reask = AwaySuppression.reaskDecision(
        trigger.sourceType, awayNow, offHomeNow,
        MorningCheckGuard.heldSinceFor(
            context, triggerId, trigger.sourceType, awayNow, offHomeNow,
        ),
    )
    // Only DROP ends the ladder through dropRepeat. Any other non-PROCEED result reschedules
    // 900_000 ms (15 min) ahead, and both cases write a journal note.
    if (reask != AwaySuppression.Reask.PROCEED) {
        if (reask == AwaySuppression.Reask.DROP) {
            runCatching { LapsedCheckLog.record(context, trigger.sourceType) }
            ActivityTracker.dropRepeat(
                context, triggerId, trigger.sourceType, true,
            )
        } else {
            // 15 min later opnieuw kijken.
            ProactiveVoiceLadder.scheduleReaskAt(
                context, triggerId, System.currentTimeMillis() + 15 * 60_000L,
            )
        }
        runCatching {
            DeliveryJournal.record(
                context, triggerId,
                if (reask == AwaySuppression.Reask.DROP)
                    "herhaling vervallen: host is weg"
                else
                    "herhaling uitgesteld: host is net van het thuisnetwerk af",
            )
        }
        return
    }

    // Telefoon bezig → 3 min uitstellen.
    val busy = PhoneBusy.check(context, trigger.sourceType, trigger.sourceReferenceId)
    if (busy != null) {
        runCatching {
            DecisionLog.record(
                context,
                DecisionLog.repeatDeferredBusy(
                    trigger.sourceType.name,
                    busy == PhoneBusy.Busy.IN_CALL,
                ),
            )
            DeliveryJournal.record(context, triggerId, "herhaling uitgesteld: ${busy.label}")
        }
        // The delay is 180_000 ms (3 min), shorter than the away deferral.
        ProactiveVoiceLadder.scheduleReaskAt(
            context, triggerId, System.currentTimeMillis() + 3 * 60_000L,
        )
        return
    }

    // Beurt-preflight: de host is aan de beurt → 1 min uitstellen.
    if (!TurnGate.mayDeliverNow(trigger.sourceType, trigger.sourceReferenceId)) {
        runCatching {
            DecisionLog.record(context, DecisionLog.repeatDeferredHostTurn(trigger.sourceType.name))
        }
        // The delay is 60_000 ms (1 min), the shortest deferral here.
        ProactiveVoiceLadder.scheduleReaskAt(
            context, triggerId, System.currentTimeMillis() + 60_000L,
        )
        return
    }

    // Deze herhaling spreekt rung `repeatsDone + 1`; fail-open.
    val repeatsNow = runCatching { ProactiveVoiceLadder.repeatsDone(context, triggerId) }
        .getOrDefault(0)
    runCatching {
        CheckPhrasing.phraseAndStore(
            context, db.triggerCandidateDao(), trigger, true,
            repeatsNow + 1,
        )
    }

    // De herhaling plant de mee te nemen checks via de ProactiveSessionPlanner;
    // fail-open op de enkele trigger.
    val carryIds = runCatching {
        // If planning throws, only this trigger is carried, so the overlay always gets at least
        // its own id.
        val gathered = ProactiveSessionPlanner.gather(
            db.triggerCandidateDao(),
            db.proactiveInteractionDao(),
            ProactiveVoiceLadder.armedForSession(context),
        )
        val now = System.currentTimeMillis()
        // Presence is read again here and defaults to home on failure, independent of awayNow
        // above.
        val away = runCatching { PresenceTracker.isAway(context) }
            .getOrDefault(false)
        ProactiveSessionPlanner.plan(
            trigger,
            emptyList(),
            gathered.openUnanswered,
            now,
            null,
            away,
            ProactiveVoiceLadder.allArmed(context)
                .associate { it.triggerId to it.lastSpokenAt },
        )
    }.getOrDefault(listOf(triggerId))

    // Herhaling van een ochtendwekker-beurt: de boodschap opnieuw opbouwen en
    // in de trigger-rij opslaan. Best-effort.
    if (trigger.sourceType == TriggerSourceType.MORNING_WAKE) {
        runCatching {
            // The message is rebuilt from the current time, so the repeat does not reuse the text
            // built at first delivery.
            val gecombineerd = MorningWakeTriggerSource.messageAt(
                Profile.name(context), System.currentTimeMillis(),
            )
            db.triggerCandidateDao().upsert(
                trigger.copy(spokenMessage = gecombineerd, visualMessage = gecombineerd),
            )
        }
    }

    // Een inmiddels afgesloten gesprek → heropen; het vraagbudget van deze
    // trigger → reset.
    runCatching { db.proactiveInteractionDao().reopenForTrigger(triggerId) }
    runCatching { AskBudget.reset(context, triggerId) }

    val launched = runCatching {
        ProactiveOverlayActivity.launchForSession(context, carryIds)
    }.isSuccess
    // The repeat is counted and the timer reset only when the overlay launch did not throw. A
    // failed launch leaves repeatsDone unchanged, so the next attempt speaks the same rung.
    if (launched) {
        ProactiveVoiceLadder.recordRepeat(context, triggerId)
        // De nieuwe ask-window loopt nu → reset de deadline voor de volgende herhaling.
        ProactiveVoiceLadder.resetReaskTimer(context, triggerId, System.currentTimeMillis())
    }
}
