package com.pritevo.app.proactive

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pritevo.app.agenda.CommitmentExpirySweeper
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.presence.PresenceTracker
import java.time.LocalDate

class DeferredTriggerRecheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // One timestamp is shared by every step so all sweeps judge expiry against the same
        // instant.
        val now = System.currentTimeMillis()
        // Feed the last 30 minutes of activity timestamps to the presence
        // tracker. runCatching so a DB error does not fail the whole worker.
        runCatching {
            // 30 * 60 * 1000 = 1,800,000 ms before now.
            val since = now - 30 * 60 * 1000L
            val events = NareaDatabase.get(applicationContext).activityEventDao().since(since)
            PresenceTracker.observe(applicationContext, events.map { it.timestamp }, now)
        }
        // Close out interactions that have timed out.
        runCatching {
            InteractionTimeoutSweeper.sweep(applicationContext, now)
        }
        // Day-end close-out for the previous day.
        runCatching {
            DayEndCloseOut.run(applicationContext, now)
        }
        // Schedule an activity suggestion if one is due.
        runCatching {
            ActivitySuggestionScheduler(applicationContext).checkAndSchedule()
        }
        // Expire commitments that have reached their end.
        runCatching {
            CommitmentExpirySweeper.sweep(applicationContext, now)
        }
        val dao = NareaDatabase.get(applicationContext).triggerCandidateDao()
        val scheduler = TriggerScheduler(applicationContext)
        // Drop duplicate journal follow-ups, cancelling their alarms and notifications.
        runCatching {
            JournalFollowUpDeduper.sweep(dao, { candidate: TriggerCandidate ->
                runCatching { scheduler.cancel(candidate) }
                CheckNotification.cancel(applicationContext, candidate.id)
            })
        }
        // Morning check-ins still pending 15 minutes past their slot get one
        // replan attempt; if that fails and the delivery window has closed,
        // they are evaluated right away.
        runCatching {
            val morningRows = dao.pendingBySource(
                TriggerSourceType.MORNING_WELLNESS_CHECKIN,
                LocalDate.now().toString(),
            )
            for (row in morningRows) {
                if (row.status != TriggerStatus.PENDING) continue
                // 15 * 60_000 = 900,000 ms; rows scheduled under 15 minutes ago, or still in the
                // future, wait for a later run.
                if (now - row.scheduledAt < 15 * 60_000L) continue
                val replanned = MorningCheckGuard.replanOnce(applicationContext, dao, row, now)
                if (!replanned) {
                    val pastGraceBound =
                        MorningCheckGuard.windowClosed(
                            row.sourceType,
                            row.sourceReferenceId,
                            row.scheduledAt,
                            now,
                        )
                    // While the window is still open the row stays pending and is looked at again
                    // on a later run.
                    if (pastGraceBound) ProactiveEngine.evaluate(applicationContext, row.id)
                }
            }
        }
        val activeCandidates = dao.deferredCandidates()
        for (candidate in activeCandidates) {
            val validUntil = candidate.validUntil
            // Only picks the log reason; when both limits have passed, the row is logged as
            // expired by validUntil.
            val expiredByValidUntil = validUntil != null && validUntil <= now
            if (sweepExpires(candidate.sourceType, validUntil, candidate.scheduledAt, now)) {
                dao.upsert(candidate.copy(status = TriggerStatus.EXPIRED))
                CheckNotification.cancel(applicationContext, candidate.id)
                QuestionOutcomeReporter.reportExpired(applicationContext, candidate)
                runCatching {
                    val reason =
                        if (expiredByValidUntil) {
                            DecisionLog.expiredDeferred(candidate.sourceType.name)
                        } else {
                            DecisionLog.expiredStale(candidate.sourceType.name)
                        }
                    DecisionLog.record(applicationContext, reason)
                }
                // A failed alarm cancel is contained so the loop goes on to the remaining
                // candidates.
                runCatching { scheduler.cancel(candidate) }
                continue
            }
            ProactiveEngine.evaluate(applicationContext, candidate.id)
        }
        return Result.success()
    }

    companion object {
        // A deferred trigger untouched for 24h is discarded.
        const val STALE_AFTER_MS = 24L * 60L * 60L * 1000L

        // Whether a trigger has been sitting untouched past the stale window.
        // At exactly 24h it is not stale yet.
        fun isTooStaleToDeliver(
            scheduledAt: Long,
            now: Long,
        ): Boolean = now - scheduledAt > STALE_AFTER_MS

        /**
         * Combined sweep decision used in doWork:
         * morning check-ins are exempt. Otherwise expire on whichever limit
         * hits first: validUntil (if set and passed) or 24h untouched since
         * scheduling.
         */
        fun sweepExpires(
            type: TriggerSourceType,
            validUntil: Long?,
            scheduledAt: Long,
            now: Long,
        ): Boolean {
            // Morning check-ins never expire here, even past validUntil; the replan block above
            // handles them instead.
            if (type == TriggerSourceType.MORNING_WELLNESS_CHECKIN) return false
            val byValidUntil = validUntil != null && validUntil <= now
            // validUntil counts as reached at equality, while the 24h stale limit needs strictly
            // more than 24h.
            return byValidUntil || isTooStaleToDeliver(scheduledAt, now)
        }
    }
}
