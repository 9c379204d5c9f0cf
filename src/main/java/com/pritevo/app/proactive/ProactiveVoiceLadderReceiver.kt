package com.pritevo.app.proactive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.medication.MedicationCoverage
import com.pritevo.app.medication.MedicationTakenElsewhere
import com.pritevo.app.presence.PresenceTracker
import com.pritevo.app.role.HostOnly
import com.pritevo.app.wellness.ActivityTracker
import com.pritevo.app.wellness.ObservedWakeTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Fires a voice re-ask from the alarm-driven repeat ladder. Applies the AWAY/HOLD/DROP gate, then
 *  re-speaks via [ActivityTracker.reaskTrigger]. On exhaustion or past the deadline it clears the
 *  ladder, alerting for the high-stakes types. */
class ProactiveVoiceLadderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, and finish() sits in finally
        // so the pending result is released even when handle throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // handle runs after onReceive has returned, so it takes the application context
                // rather than the receiver's short-lived one.
                handle(context.applicationContext, intent)
            } finally {
                pending.finish()
            }
        }
    }

    private fun handle(context: Context, intent: Intent) {
        val triggerId = intent.getStringExtra(EXTRA_TRIGGER_ID) ?: return
        // Re-asks only run on the host device.
        if (!HostOnly.allows(context)) return
        val state = ProactiveVoiceLadder.current(context, triggerId) ?: return
        val now = System.currentTimeMillis()
        if (now < state.nextReaskAt) return // a stale alarm superseded by a later schedule

        // Gezondheidsgegevens zijn toestemmingsplichtig. De toestemming kan zijn ingetrokken na de
        // eerste uitspraak: dan niet opnieuw over gezondheid spreken.
        if (LadderConsentGate.mustStop(
                state.sourceType, runCatching { HealthConsent.allowsHealth(context) }.getOrDefault(true)
            )
        ) {
            // Writing to the journal is kept apart, so a failed write still lets clear() run
            // below.
            runCatching {
                DeliveryJournal.record(context, triggerId, "herhaling gestopt: geen toestemming voor gezondheidsgegevens")
            }
            ProactiveVoiceLadder.clear(context, triggerId)
            return // de alarm is al afgegaan; clear() voorkomt de volgende herhaling
        }

        // The morning wake ladder asks whether you're up. If you're already observed awake today,
        // there is nothing left to ask. This only ever stops the ladder.
        if (state.sourceType == TriggerSourceType.MORNING_WAKE &&
            MorningWakeSuppression.shouldSkip(
                ObservedWakeTime.minuteOfDayToday(context),
                ObservedWakeTime.wasAlarmDrivenToday(context)
            )
        ) {
            // No journal line is written for this stop, unlike the other gates.
            ProactiveVoiceLadder.clear(context, triggerId)
            return
        }

        // Welterusten gaat nooit twee keer op: is welterusten al uitgesproken, dan stopt de herhaling.
        if (state.sourceType == TriggerSourceType.SLEEP_CHECK &&
            runCatching {
                // handle already runs on an IO coroutine. runBlocking just waits here for the
                // suspending DAO call. A failed read counts as "not yet spoken", so the ladder
                // goes on.
                runBlocking(Dispatchers.IO) {
                    GoodnightSleepGate.goodnightSpokenRecently(
                        NareaDatabase.get(context).triggerCandidateDao(), now
                    )
                }
            }.getOrDefault(false)
        ) {
            runCatching {
                DeliveryJournal.record(context, triggerId, "herhaling gestopt: welterusten is al uitgesproken")
            }
            ProactiveVoiceLadder.clear(context, triggerId)
            return
        }

        // The morning check takes its own path before the away, quiet and busy gates below,
        // because handleMorningCheck reads those facts itself as inputs to one decision.
        if (MorningCheckEscalation.silentUntilDeadline(state.sourceType)) {
            handleMorningCheck(context, triggerId, state, now)
            return
        }

        // A failed presence or network read counts as at home and on the home network.
        val awayNow = runCatching { PresenceTracker.isAway(context) }.getOrDefault(false)
        val offHomeNow = runCatching { PresenceTracker.offHomeNetworkNow(context) }.getOrDefault(false)
        // Grace measured from when the AWAY hold began.
        val holdSince = MorningCheckGuard.heldSinceFor(
            context, triggerId, state.sourceType, awayNow, offHomeNow, now
        )
        // PROCEED falls through to the quiet, medication and busy gates that follow.
        when (AwaySuppression.reaskDecision(state.sourceType, awayNow, offHomeNow, holdSince, now)) {
            AwaySuppression.Reask.DROP -> {
                // Een vervallen check wordt gelogd; daarna stopt de ladder.
                runCatching { LapsedCheckLog.record(context, state.sourceType) }
                // The lapsed-check record is made before clear(), and a failure there does not
                // keep the ladder alive.
                ProactiveVoiceLadder.clear(context, triggerId) // away: the re-asks end here
                return
            }
            AwaySuppression.Reask.HOLD -> {
                // Check again in 15 minutes.
                ProactiveVoiceLadder.scheduleReaskAt(
                    context, triggerId, now + 900_000L
                )
                return
            }
            AwaySuppression.Reask.PROCEED -> Unit
        }

        // Quiet time owns every proactive speak: while it holds, the ladder stops.
        val quiet = runCatching {
            runBlocking(Dispatchers.IO) {
                val trigger = NareaDatabase.get(context).triggerCandidateDao().get(triggerId)
                QuietGuard.check(
                    context,
                    state.sourceType,
                    now,
                    trigger?.scheduledAt,
                    trigger?.sourceReferenceId,
                    true
                )
            }
        }.getOrNull()
        // A null result means QuietGuard failed. That is treated as not quiet, and the repeat
        // continues.
        if (quiet != null && quiet.quiet) {
            // One loop-log line with the reason quiet time stopped this ladder rung.
            runCatching {
                DecisionLog.record(
                    context,
                    DecisionLog.repeatSkippedQuiet(state.sourceType.name, quiet.reason ?: "stil")
                )
            }
            ProactiveVoiceLadder.clear(context, triggerId)
            return
        }

        // MEDICATION: if the dose is already covered for today, this repeat has nothing left to say.
        if (state.sourceType == TriggerSourceType.MEDICATION) {
            // A failed server pull or coverage check counts as not covered. A trigger that no
            // longer exists also counts as not covered.
            val coveredElsewhere = runCatching {
                runBlocking(Dispatchers.IO) {
                    // Pull doses reported as taken elsewhere before checking coverage.
                    MedicationTakenElsewhere.pullFromServer(context)
                    val trigger = NareaDatabase.get(context).triggerCandidateDao().get(triggerId)
                        ?: return@runBlocking false
                    MedicationCoverage.isCovered(context, trigger)
                }
            }.getOrDefault(false)
            if (coveredElsewhere) {
                runCatching {
                    DeliveryJournal.record(
                        context,
                        triggerId,
                        "herhaling gestopt: de dosis is vandaag al ingenomen"
                    )
                }
                ProactiveVoiceLadder.clear(context, triggerId)
                return
            }
        }

        // Tijdens een gesprek spreekt de app niet over een nieuwe herhaling heen: stil uitstel via
        // scheduleReaskAt.
        val busy = runCatching {
            val busyRef = runBlocking(Dispatchers.IO) {
                NareaDatabase.get(context).triggerCandidateDao().get(triggerId)?.sourceReferenceId
            }
            PhoneBusy.check(context, state.sourceType, busyRef)
        }.getOrNull()
        // null means either not busy or a failed check. In both cases the repeat is spoken.
        if (busy != null) {
            runCatching {
                DecisionLog.record(
                    context,
                    DecisionLog.repeatDeferredBusy(
                        state.sourceType.name,
                        busy == PhoneBusy.Busy.IN_CALL
                    )
                )
                // The journal line sits in the same runCatching as the decision log, so a failed
                // log write also drops it.
                DeliveryJournal.record(context, triggerId, "herhaling uitgesteld: ${busy.label}")
            }
            // Ask again in 3 minutes.
            ProactiveVoiceLadder.scheduleReaskAt(
                context,
                triggerId,
                now + 180_000L
            )
            return
        }

        // misses and repeatsSoFar are read before any stop check clears the ladder. The stop
        // checks run in a fixed order, and the first one that matches ends this alarm.
        val misses = ProactiveVoiceLadder.consecutiveMisses(context, triggerId)
        val repeatsSoFar = ProactiveVoiceLadder.repeatsDone(context, triggerId)
        // Wake ladder: the speak-ceiling and the auto-stop count spoken repeats.
        if (ProactiveVoiceLadder.wakeCeilingReached(context, triggerId, state.sourceType, now)) {
            runCatching {
                DecisionLog.record(context, DecisionLog.wakeLadderStopped(repeatsSoFar))
                DeliveryJournal.record(
                    context, triggerId,
                    "wek-ladder gestopt: plafond bereikt (${repeatsSoFar} herhalingen)"
                )
            }
            ProactiveVoiceLadder.clear(context, triggerId)
            return
        }
        if (ProactiveVoiceLadder.wakeRepeatsExhausted(state.sourceType, repeatsSoFar)) {
            runCatching {
                DeliveryJournal.record(
                    context, triggerId,
                    "wekker gestopt na ${repeatsSoFar} herhalingen zonder reactie"
                )
            }
            ProactiveVoiceLadder.clear(context, triggerId)
            return
        }
        if (ProactiveVoiceLadder.shouldStopAfterRepeats(state.sourceType, repeatsSoFar)) {
            ProactiveVoiceLadder.clear(context, triggerId)
            return
        }
        // Every repeat-exhaustion stop above clears without alerting. Only this one and the
        // deadline branch raise an alert.
        if (ProactiveVoiceLadder.hasExhaustedRepeats(context, triggerId, state.sourceType)) {
            MedicationMissEscalation.recordMissAndAlert(context, triggerId)
            ProactiveVoiceLadder.clear(context, triggerId)
            return
        }
        if (ProactiveVoiceLadder.isPastDeadline(state, now, misses)) {
            // Deadline reached without an answer: fire the terminal alert for the high-stakes types,
            // then stop the ladder. Medication goes through the miss-escalation coordinator instead.
            if (state.sourceType == TriggerSourceType.MEDICATION) {
                MedicationMissEscalation.recordMissAndAlert(context, triggerId)
            } else if (state.sourceType in ALERT_ON_DEADLINE_TYPES) {
                WellnessAlertSender.send(context)
            }
            ProactiveVoiceLadder.clear(context, triggerId)
            return
        }

        // This is reached only when no gate above stopped, held or deferred the ladder.
        ActivityTracker.reaskTrigger(context, triggerId)
    }

    /**
     * The morning check: silent until its deadline, then escalated or stood down, each decision
     * recorded in the decision log and the delivery journal. A fact that cannot be read falls back
     * to a default instead of aborting the check.
     */
    private fun handleMorningCheck(
        context: Context,
        triggerId: String,
        state: ProactiveVoiceLadder.State,
        now: Long
    ) {
        // If presence cannot be read, the check proceeds rather than holding or dropping.
        val reask = runCatching {
            val awayNow = PresenceTracker.isAway(context)
            val offHomeNow = PresenceTracker.offHomeNetworkNow(context)
            AwaySuppression.reaskDecision(
                state.sourceType,
                awayNow,
                offHomeNow,
                MorningCheckGuard.heldSinceFor(
                    context, triggerId, state.sourceType, awayNow, offHomeNow, now
                ),
                now
            )
        }.getOrDefault(AwaySuppression.Reask.PROCEED)
        // A missing or unreadable trigger leaves scheduledAt and sourceReferenceId null for
        // QuietGuard and PhoneBusy rather than aborting.
        val trigger = runCatching {
            runBlocking(Dispatchers.IO) {
                NareaDatabase.get(context).triggerCandidateDao().get(triggerId)
            }
        }.getOrNull()
        val quiet = runCatching {
            runBlocking(Dispatchers.IO) {
                QuietGuard.check(
                    context,
                    state.sourceType,
                    now,
                    trigger?.scheduledAt,
                    trigger?.sourceReferenceId,
                    true
                )
            }
        }.getOrNull()
        // Any non-null PhoneBusy result counts as busy. A failed check counts as not busy.
        val busy = runCatching {
            PhoneBusy.check(context, state.sourceType, trigger?.sourceReferenceId)
        }.getOrNull() != null
        // A sign of life only matters from the deadline on; a failed read counts as none.
        val signOfLife = if (now >= MorningCheckEscalation.deadlineAt(state.firstActivityAt)) {
            runCatching {
                runBlocking(Dispatchers.IO) { SignOfLife.since(context, state.firstActivityAt) }
            }.getOrNull()
        } else null
        val decision = MorningCheckEscalation.decide(
            MorningCheckEscalation.Inputs(
                now,
                state.firstActivityAt,
                state.repeatsDone,
                reask,
                quiet != null && quiet.quiet,
                quiet != null && quiet.byFloor,
                quiet?.until,
                busy,
                signOfLife
            )
        )
        // Audit line and delivery trail both: the loop says *why*, the history lists what happened.
        runCatching {
            // Both writes share one runCatching, so if the decision-log write throws, the journal
            // line is skipped too.
            DecisionLog.record(context, "Ochtendcheck: ${decision.note}")
            DeliveryJournal.record(context, triggerId, decision.note)
        }

        when (decision.step) {
            MorningCheckEscalation.Step.SPEAK_REPEAT -> {
                ActivityTracker.reaskTrigger(context, triggerId)
            }
            MorningCheckEscalation.Step.WAIT_FOR_DEADLINE,
            MorningCheckEscalation.Step.POSTPONE -> {
                // If the decision carries no time, the next wake-up falls back to the deadline
                // computed from firstActivityAt.
                ProactiveVoiceLadder.scheduleReaskAt(
                    context,
                    triggerId,
                    decision.at ?: MorningCheckEscalation.deadlineAt(state.firstActivityAt)
                )
            }
            MorningCheckEscalation.Step.ALERT -> {
                WellnessAlertSender.send(context, "no_response_morning_check")
                ProactiveVoiceLadder.clear(context, triggerId, false)
                // Isolated: the alert has already been sent.
                runCatching {
                    if (MorningAlarmSignal.shouldStart(decision.step)) {
                        MorningAlarmSignal.start(context, triggerId)
                    }
                }
            }
            // Away at the deadline stands the check down without an alert, both in the lapsed log
            // and in the ledger.
            MorningCheckEscalation.Step.CLEAR_AWAY -> {
                runCatching { LapsedCheckLog.record(context, state.sourceType) }
                // Mark the entry stood down in the ledger.
                runCatching { MorningCheckLedger.onLapsed(context, triggerId, "host is weg van huis") }
                ProactiveVoiceLadder.clear(context, triggerId)
            }
            MorningCheckEscalation.Step.CLEAR_ACTIVE -> {
                runCatching { MorningCheckLedger.onLapsed(context, triggerId, "telefoon in gebruik op de deadline") }
                ProactiveVoiceLadder.clear(context, triggerId)
            }
            MorningCheckEscalation.Step.CLEAR_ALIVE -> {
                runCatching {
                    MorningCheckLedger.onLapsed(
                        context,
                        triggerId,
                        "teken van leven: ${signOfLife ?: "?"}",
                    )
                }
                ProactiveVoiceLadder.clear(context, triggerId)
            }
        }
    }

    companion object {
        /**
         * The sender must put the trigger id under this key. Without it, handle returns at once
         * and nothing is cleared.
         */
        const val EXTRA_TRIGGER_ID = "trigger_id"
    }
}
