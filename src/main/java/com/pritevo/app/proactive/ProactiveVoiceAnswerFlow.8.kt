package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.debuglog.DecisionLog
import java.util.UUID
import kotlinx.coroutines.Job

internal object ProactiveVoiceAnswerFlow {
    /**
     * Volatile so the scheduled prompt's identity check sees the latest session even when it runs
     * on another thread.
     */
    @Volatile
    private var crisis: CrisisSession? = null

    // Pending "ongoing crisis" self-prompt, scheduled when a crisis session starts. Cancelled the
    // instant the crisis ends so it never fires after recovery.
    private var crisisOngoingJob: Job? = null

    // Set on the first distress trigger and kept for the rest of the process lifetime.
    private var distressHeard = false

    /**
     * Flips the process-lifetime distress flag true; enters a crisis if none is active. Re-entry is a
     * no-op on the session.
     *
     * When a NEW session starts (not a re-entry), ALSO schedules the ongoing self-prompt, which only
     * fires while that same session is still the active crisis.
     */
    private fun beginCrisis(context: Context, kind: CrisisKind = CrisisKind.PANIC) {
        // Latch the distress flag whether or not a session is already running.
        distressHeard = true
        if (crisis != null) return
        val session = CrisisSession(
            sessionId = UUID.randomUUID().toString().take(8),
            startedAtMs = System.currentTimeMillis(),
            kind = kind,
        )
        crisis = session
        // Re-aim the single ongoing slot at this session (replaces any prior one). The lambda lets the
        // scheduled prompt re-check the crisis is still the SAME active session before firing.
        crisisOngoingJob?.cancel()
        // === compares identity, so any later session fails the check, even one started right
        // after this one.
        crisisOngoingJob = CrisisSignal.scheduleOngoing(context, session) { crisis === session }
        // Logging failures are swallowed; the session is already set and must stay active.
        runCatching { DecisionLog.record(context, CrisisMode.logStarted()) }
    }

    /** Clears the live crisis session and cancels any pending ongoing self-prompt, then runs the per-end wrap-up. */
    private suspend fun finishCrisis(context: Context, session: CrisisSession, how: CrisisEnd) {
        // Cleared before the suspending wrap-up, so the ongoing check and any re-entry during it
        // see no active crisis.
        crisis = null
        crisisOngoingJob?.cancel()
        crisisOngoingJob = null
        CrisisFollowUps.wrapUp(context, session, how)
    }

    /**
     * A crisis follow-up was answered: when no crisis is active and the answer signals recovery,
     * drop the rest of its cascade.
     */
    private suspend fun noteCrisisFollowUpAnswered(context: Context, trigger: TriggerCandidate, transcript: String) {
        if (!CrisisMode.isFollowUp(trigger.sourceType, trigger.sourceReferenceId)) return
        // While a new crisis is active, a recovery answer leaves the cascade in place.
        if (crisis == null && CrisisMode.answersRecovery(transcript)) {
            // Expire the offer and drop the REST of its cascade. Safe to ignore the count here.
            runCatching { CrisisFollowUps.expireRemaining(context, trigger) }
        }
    }
}
