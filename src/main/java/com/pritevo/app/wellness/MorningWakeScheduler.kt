package com.pritevo.app.wellness

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.net.NareaApi
import com.pritevo.app.profile.readString
import com.pritevo.app.proactive.CheckNotification
import com.pritevo.app.proactive.DayStructureSupport
import com.pritevo.app.proactive.HouseRulesLocal
import com.pritevo.app.proactive.MorningWakeTriggerSource
import com.pritevo.app.proactive.RangePolicy
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.proactive.parseNlTime
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the morning_wake trigger lifecycle: creates, retimes, schedules and expires it
 * when the resolved wake time shifts.
 *
 * The wake time comes from [MorningWakeResolver] using the stated `daily_rhythm` and
 * `rhythm_override` sections, the learned baseline and the house morning floor. While a
 * host-set wake is pending, today's passive morning rows are expired instead of scheduled.
 */
class MorningWakeScheduler(private val context: Context) {

    companion object {
        /** Profile domain holding the wake override. */
        const val RHYTHM_OVERRIDE_DOMAIN = "rhythm_override"

        /**
         * Process-wide lock so concurrent callers cannot both run the create-if-absent
         * check and insert duplicate `morning_wake` rows.
         */
        private val rebuildMutex = Mutex()
    }

    /** Reconcile the next morning_wake trigger to the resolved wake time. */
    suspend fun scheduleMorningWake(hostName: String): Unit = rebuildMutex.withLock {
        val dao = NareaDatabase.get(context)
        // Day structure switched off: drop any pending morning wake and stop.
        if (!DayStructureSupport.isEnabled(context)) {
            // With day structure off, the resolver never runs and nothing is created.
            DayStructureSupport.cancelPending(context, TriggerSourceType.MORNING_WAKE)
            return@withLock
        }
        val baseline = DailyHabitAnalyzer.computeBaseline(context)
        val cfg = dao.cachedProfileSectionDao().get("daily_rhythm")
        val wakeOverride = dao.cachedProfileSectionDao().get(RHYTHM_OVERRIDE_DOMAIN)
        // A missing section, or a key that does not parse, leaves that field null.
        val times = MorningWakeResolver.StatedWakeTimes(
            weekdayMinute = cfg?.dataJson?.let { minuteOfDayIn(readString(it, "wake_time")) },
            weekendMinute = cfg?.dataJson?.let { minuteOfDayIn(readString(it, "weekend_wake_time")) },
            overrideMinute = wakeOverride?.dataJson?.let { minuteOfDayIn(readString(it, "wake_time")) },
        )
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val observedToday = ObservedWakeTime.recordedAtToday(context) != null
        // Morning floor, read failure-safe.
        val floor = runCatching { HouseRulesLocal.morningFloorMinute(context) }.getOrNull()
        val learned = MorningWakeResolver.LearnedWakeTimes(
            weekdayMinute = baseline.avgWeekdayWakeMinute,
            weekendMinute = baseline.avgWeekendWakeMinute,
        )
        val targetMs = MorningWakeResolver.nextWakeAt(
            now = now, stated = times, learned = learned,
            zone = zone,
            hostUpToday = observedToday,
            floorMinute = floor,
        )
        // Note in the decision log when the floor set this wake.
        if (floor != null) {
            val t = Instant.ofEpochMilli(targetMs).atZone(zone)
            // This treats any target whose local minute-of-day equals the floor as floor-set, so a
            // stated or learned time that already matches the floor is logged too. For example, a
            // 07:00 target is minute 420 and matches a floor of 420.
            if (t.hour * 60 + t.minute == floor) runCatching {
                DecisionLog.record(
                    context,
                    DecisionLog.wakeRaisedToFloor(floor),
                )
            }
        }
        // This is the target's local date, not the current one. Once today's wake has passed, the
        // next wake and this key fall on the following day. LocalDate.toString gives ISO
        // yyyy-MM-dd, which is stored as sourceReference.
        val today = Instant.ofEpochMilli(targetMs)
            .atZone(zone).toLocalDate().toString()

        val sdao = dao.triggerCandidateDao()
        val scheduler = TriggerScheduler(context)

        val pending = sdao.pendingBySourceType(TriggerSourceType.MORNING_WAKE)
        // Expire the rows HostSetWake marks for retirement.
        for (stale in HostSetWake.rhythmRowsToRetire(pending, now, observedToday, zone)) {
            scheduler.cancel(stale)
            sdao.upsert(stale.copy(status = TriggerStatus.EXPIRED))
            CheckNotification.cancel(context, stale.id)
            // Logging runs once per retired row. A logging failure never stops the expiry loop.
            runCatching {
                DecisionLog.record(
                    context,
                    DecisionLog.rhythmWakeRetiredHostUp(),
                )
            }
        }
        // Morning wake rows already settled since the start of the target day.
        val settledToday = sdao.settledBySourceTypeSince(
            TriggerSourceType.MORNING_WAKE,
            Instant.ofEpochMilli(targetMs)
                .atZone(zone).toLocalDate()
                .atStartOfDay(zone).toInstant().toEpochMilli(),
        )
        val hostInstruction = HostSetWake.hostSetFor(
            pending, targetMs, today, zone, settledToday,
        )
        // Returning here means no passive row is created or rescheduled alongside a host-set wake.
        if (hostInstruction.isNotEmpty()) {
            // A host-set wake governs: expire today's passive rows.
            sdao.findPendingBySourceReference(TriggerSourceType.MORNING_WAKE, today)
                .forEach {
                    scheduler.cancel(it)
                    sdao.upsert(it.copy(status = TriggerStatus.EXPIRED))
                    CheckNotification.cancel(context, it.id)
                }
            return@withLock
        }
        // An exact match needs both the day key and the same epoch millis. A retimed wake on the
        // same day misses here and takes the reuse branch.
        val existing = sdao.findBySource(TriggerSourceType.MORNING_WAKE, today, targetMs)

        // A matching row in any other status is left alone, and no replacement is created for that
        // time.
        if (existing != null) {
            if (existing.status == TriggerStatus.PENDING ||
                existing.status == TriggerStatus.ELIGIBLE ||
                existing.status == TriggerStatus.DEFERRED) {
                scheduler.schedule(existing)
            }
            // Other statuses are not rescheduled.
        } else {
            // No exact match: reuse the first pending row for today under a fresh
            // candidate (same id and creation time) and expire the rest.
            val staleRows =
                sdao.findPendingBySourceReference(TriggerSourceType.MORNING_WAKE, today)
            // The first pending row keeps its id and createdAt, so the upsert overwrites it rather
            // than adding a duplicate for the day.
            val reuse = staleRows.firstOrNull()
            if (reuse != null) {
                // Cancel the alarm at the old time first, or it could still fire after the retime.
                scheduler.cancel(reuse)
                val retimed = MorningWakeTriggerSource.candidateFor(hostName, targetMs)
                    .copy(id = reuse.id, sourceReferenceId = today, createdAt = reuse.createdAt)
                sdao.upsert(retimed)
                scheduler.schedule(retimed)
                // Only one pending row per day may remain. The extras are expired, and their
                // notifications are cleared.
                for (retired in staleRows.drop(1)) {
                    scheduler.cancel(retired)
                    sdao.upsert(retired.copy(status = TriggerStatus.EXPIRED))
                    CheckNotification.cancel(context, retired.id)
                }
            } else {
                // Create a new trigger.
                val tc = MorningWakeTriggerSource.candidateFor(hostName, targetMs)
                    .copy(sourceReferenceId = today)
                sdao.upsert(tc)
                scheduler.schedule(tc)
            }
        }
    }

    /** Publishes the learned average wake minute for the paired household; failures are ignored. */
    suspend fun publishObservedRhythm() {
        val baseline = DailyHabitAnalyzer.computeBaseline(context)
        // Without a learned average there is nothing to publish, so nothing is sent.
        val wake = baseline.avgWakeMinuteOfDay ?: return
        val hh = HouseholdSession.householdId(context) ?: return
        NareaApi().apply {
            deviceToken = HouseholdSession.deviceToken(context)
            // Network or server failures are swallowed, so callers never see them.
            runCatching { publishObservedRhythm(hh, wake, baseline.wakeSampleDays) }
        }
    }

    /** Parses a natural-language time to minute-of-day. */
    private fun minuteOfDayIn(raw: String?): Int? = parseNlTime(raw, RangePolicy.MIDPOINT)
        ?.let { it.hour * 60 + it.minute }

}
