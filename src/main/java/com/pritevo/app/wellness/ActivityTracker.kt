/*
 * Logs user activity events and reacts to each one by pruning old events, updating presence and
 * deciding what to do with each trigger that the voice ladder reports as armed. In log, the steps
 * run in order on an IO coroutine: insert the event, prune, observe presence, then handle pickups,
 * so presence and pickup handling both see the new event. Pickup handling combines a homecoming
 * time, away status and health consent to choose, per trigger, between clearing it, re-asking now,
 * scheduling a later re-ask, alerting, or dropping the repeat.
 */
package com.pritevo.app.wellness

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.presence.PresenceTracker
import com.pritevo.app.proactive.AwaySuppression
import com.pritevo.app.proactive.LadderConsentGate
import com.pritevo.app.proactive.LapsedCheckLog
import com.pritevo.app.proactive.MedicationMissEscalation
import com.pritevo.app.proactive.MissedCheckRevival
import com.pritevo.app.proactive.MorningCheckEscalation
import com.pritevo.app.proactive.MorningCheckLedger
import com.pritevo.app.proactive.MotionAckDetector
import com.pritevo.app.proactive.PickupDecision
import com.pritevo.app.proactive.PopupOnItsWay
import com.pritevo.app.proactive.ProactiveVoiceLadder
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.WellnessAlertSender
import com.pritevo.app.proactive.shouldReaskOnPickup
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ActivityTracker {
    /**
     * Jobs launched here are not awaited, so log and reaskTrigger return before their work runs.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun log(context: Context, eventType: String) {
        val dao = NareaDatabase.get(context).activityEventDao()
        scope.launch {
            dao.insert(ActivityEvent(timestamp = System.currentTimeMillis(), eventType = eventType))
            // The retention is 30 days, which is 2,592,000,000 ms; the Long factor keeps the
            // product out of Int range.
            dao.deleteOlderThan(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L)
            val nowForPresence = System.currentTimeMillis()
            runCatching {
                // The window is the last 30 minutes (1,800,000 ms) and includes the event just
                // inserted. runCatching keeps a presence failure from stopping pickup handling
                // below.
                val eventTimes = dao.since(nowForPresence - 30L * 60 * 1000).map { it.timestamp }
                PresenceTracker.observe(context, eventTimes, nowForPresence)
            }
            pollPickupRevive(context, eventType, nowForPresence)
        }
    }

    private suspend fun pollPickupRevive(context: Context, eventType: String, now: Long) {
        // Latest quiet window of the past day that has already ended.
        val scheduledHomecoming = runCatching {
            // Only quiet windows that have already ended count, within the past 24 hours
            // (86,400,000 ms).
            val windows = NareaDatabase.get(context).quietWindowDao().between(now - 86_400_000L, now)
            windows.filter { it.endAt <= now }.maxOfOrNull { it.endAt }
        }.getOrNull()
        val measuredHomecoming = runCatching { PresenceTracker.homecomingAt(context, now) }.getOrNull()
        // This takes the later of the scheduled and measured homecoming times. It is null only
        // when neither is known.
        val homecomingAt = listOfNotNull(scheduledHomecoming, measuredHomecoming).maxOrNull()
        // A failed lookup counts as at home, while a failed consent check counts as health
        // allowed.
        val awayFromIt = runCatching { PresenceTracker.isAway(context) }.getOrDefault(false)
        var reviveSlot = 0
        val healthOn = runCatching { HealthConsent.allowsHealth(context) }.getOrDefault(true)
        for (state in ProactiveVoiceLadder.allArmed(context)) {
            if (LadderConsentGate.mustStop(state.sourceType, healthOn)) {
                ProactiveVoiceLadder.clear(context, state.triggerId); continue
            }
            // A screen-on event dismisses a morning wake trigger and stops motion detection
            // instead of re-asking.
            if (eventType == "SCREEN_ON" && state.sourceType == TriggerSourceType.MORNING_WAKE) {
                ProactiveVoiceLadder.clear(context, state.triggerId)
                MotionAckDetector.stop(context)
                continue
            }
            when (shouldReaskOnPickup(state, System.currentTimeMillis())) {
                PickupDecision.REASK -> {
                    val nowAt = System.currentTimeMillis()
                    if (MissedCheckRevival.shouldRevive(state.sourceType, state.firstActivityAt, nowAt, homecomingAt, awayFromIt)) {
                        ProactiveVoiceLadder.resetReaskTimer(context, state.triggerId, nowAt)
                        // Only the first revived trigger is asked right away; the rest are spaced out.
                        if (reviveSlot == 0) {
                            PopupOnItsWay.mark(nowAt)
                            reaskTrigger(context, state.triggerId)
                        } else {
                            // Slot 1 and higher get later times from spacedAt, so revived triggers
                            // are not all asked at once.
                            ProactiveVoiceLadder.scheduleReaskAt(context, state.triggerId, MissedCheckRevival.spacedAt(reviveSlot, nowAt))
                        }
                        reviveSlot++
                    } else {
                        if (AwaySuppression.shouldSuppress(state.sourceType, awayFromIt)) {
                            runCatching { LapsedCheckLog.record(context, state.sourceType) }
                        }
                        // A trigger that is not revived loses this repeat. Away-suppressed lapses
                        // are logged first.
                        dropRepeat(context, state.triggerId, state.sourceType, awayFromIt)
                    }
                }
                PickupDecision.ALERT -> {
                    if (state.sourceType == TriggerSourceType.MEDICATION) {
                        MedicationMissEscalation.recordMissAndAlert(context, state.triggerId)
                    } else {
                        WellnessAlertSender.send(context)
                    }
                    ProactiveVoiceLadder.clear(context, state.triggerId)
                }
                PickupDecision.NONE, PickupDecision.HANDLED -> {}
            }
        }
    }

    fun reaskTrigger(context: Context, triggerId: String) {
        scope.launch { ProactiveVoiceLadder.reask(context, triggerId) }
    }

    /**
     * Sources that stay silent until a deadline keep their trigger when the host is home, and only
     * this repeat is skipped. When the host is away, the lapse is written to the ledger before
     * clearing. All other sources are cleared directly.
     */
    internal fun dropRepeat(context: Context, triggerId: String, sourceType: TriggerSourceType, awayFromHome: Boolean) {
        if (MorningCheckEscalation.silentUntilDeadline(sourceType) && !awayFromHome) {
            ProactiveVoiceLadder.skipRepeat(context, triggerId)
            return
        }
        if (MorningCheckEscalation.silentUntilDeadline(sourceType)) {
            runCatching { MorningCheckLedger.onLapsed(context, triggerId, "host is weg van huis") }
        }
        ProactiveVoiceLadder.clear(context, triggerId)
    }

    suspend fun hasActivityToday(context: Context): Boolean {
        val dao = NareaDatabase.get(context).activityEventDao()
        // The day is counted from 04:00 local time.
        val todayStart = LocalDateTime.now().minusHours(4).toLocalDate().atTime(LocalTime.of(4, 0)).atZone(ZoneId.systemDefault())
            .toInstant().toEpochMilli()
        return dao.since(todayStart).isNotEmpty()
    }

    suspend fun eventsForDays(context: Context, days: Int): List<ActivityEvent> {
        val dao = NareaDatabase.get(context).activityEventDao()
        // The 24L forces Long arithmetic. For example, days = 7 gives 604,800,000 ms back from
        // now.
        val since = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000
        return dao.forBaseline(since)
    }
}
