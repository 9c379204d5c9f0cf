package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.agenda.NareaDatabase

/**
 * Sweeps `awaiting_response` interactions that have been open longer than their
 * source-type timeout: closes them as timed out, reports the missed question and
 * cancels the matching notification.
 */
object InteractionTimeoutSweeper {

    private const val TAG = "InteractionSweeper"

    /** Default timeout for an un-tapped notification, in ms. */
    const val DEFAULT_TIMEOUT_MS: Long = 2L * 60L * 60L * 1000L

    /** Timeout for medication reminders, in ms. */
    const val MEDICATION_TIMEOUT_MS: Long = 2L * 60L * 60L * 1000L

    /**
     * How far back the tidy-up passes look for closed interactions and retired
     * triggers whose notifications should be cancelled.
     */
    private const val REPAIR_WINDOW_MS: Long = 2L * 24L * 60L * 60L * 1000L

    /** How long may a row sit `awaiting_response` before it is closed as `timed_out`? */
    fun timeoutFor(sourceType: TriggerSourceType): Long = when (sourceType) {
        TriggerSourceType.MEDICATION -> MEDICATION_TIMEOUT_MS
        // All other source types share the default window.
        else -> DEFAULT_TIMEOUT_MS
    }

    /**
     * True ⇒ leave the interaction `awaiting_response`: an armed [ProactiveVoiceLadder] for a
     * source that [MorningCheckEscalation.silentUntilDeadline] marks as ladder-driven still owns it.
     */
    fun keepOpenForLadder(sourceType: TriggerSourceType, ladderArmed: Boolean): Boolean =
        ladderArmed && MorningCheckEscalation.silentUntilDeadline(sourceType)

    /** Has [scheduledAt] aged past the timeout for its source type by [now]? */
    fun isExpired(
        sourceType: TriggerSourceType,
        scheduledAt: Long,
        now: Long,
    ): Boolean {
        // Strictly greater, so a row exactly at its timeout stays open: with scheduledAt 0 and the
        // 7_200_000 ms default, now 7_200_000 keeps it and 7_200_001 closes it. A scheduledAt
        // later than now never expires.
        val ageMs = now - scheduledAt
        return ageMs > timeoutFor(sourceType)
    }

    /** Sweeps interactions whose age exceeds the source-type timeout. Returns the number of interactions closed. */
    suspend fun sweep(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ): Int {
        val db = NareaDatabase.get(context.applicationContext)
        val interactionDao = db.proactiveInteractionDao()
        val triggerDao = db.triggerCandidateDao()

        val awaiting = interactionDao.awaitingResponse()
        var swept = 0
        for (interaction in awaiting) {
            val trigger = triggerDao.get(interaction.triggerId)
            // An orphan has no source type, so it is closed at once regardless of age, is counted,
            // and reports no outcome.
            if (trigger == null) {
                // Orphaned interaction: close it and cancel its notification.
                interactionDao.markTimedOut(interaction.id)
                cancelNotification(context, interaction.triggerId)
                swept++
                continue
            }
            if (!isExpired(trigger.sourceType, trigger.scheduledAt, now)) continue

            // An armed ladder on a ladder-driven source keeps the interaction open.
            val ladderArmed = runCatching {
                ProactiveVoiceLadder.current(context, trigger.id) != null
            }.getOrDefault(false)
            if (keepOpenForLadder(trigger.sourceType, ladderArmed)) continue

            interactionDao.markTimedOut(interaction.id)
            // Report the missed question as unanswered.
            QuestionOutcomeReporter.report(
                context = context.applicationContext,
                triggerId = trigger.id,
                sourceType = trigger.sourceType,
                outcome = QuestionOutcome.GEEN_ANTWOORD,
                at = interaction.createdAt,
            )
            // Advice triggers also report a result from the timeout.
            if (trigger.sourceType == TriggerSourceType.ADVICE) {
                AdviceResultReporter.reportFromTimedOut(context.applicationContext, trigger)
            }
            cancelNotification(context, trigger.id)
            swept++
        }

        // Cancel notifications left over for interactions closed and triggers
        // retired within the repair window.
        runCatching {
            for (row in interactionDao.closedSince(now - REPAIR_WINDOW_MS)) {
                cancelNotification(context, row.triggerId)
            }
        }

        runCatching {
            val retired = triggerDao.retiredIdsSince(now - REPAIR_WINDOW_MS)
            for (id in retired) cancelNotification(context, id)
        }

        // Logs only when something was actually closed.
        if (swept > 0) Log.i(TAG, "closed $swept stale interaction(s)")
        return swept
    }

    /**
     * Notifications are addressed by triggerId.hashCode(), so two trigger ids with equal hash
     * codes share one notification id. A failed cancel is swallowed and never stops the sweep.
     */
    private fun cancelNotification(context: Context, triggerId: String) {
        runCatching {
            NotificationManagerCompat.from(context.applicationContext)
                .cancel(triggerId.hashCode())
        }
    }
}
