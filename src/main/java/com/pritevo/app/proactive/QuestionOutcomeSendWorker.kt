package com.pritevo.app.proactive

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.postQuestionOutcomes

/**
 * Drains the pending-outcome queue to the server.
 * Scheduled by [QuestionOutcomeReporter.scheduleSend]. All the real decisions
 * live in [QuestionOutcomeSender.flush]; this class only wires the real
 * clients ([OutcomeQueue] + [NareaApi]) and maps [QuestionOutcomeSender.Flush]
 * to a WorkManager [ListenableWorker.Result].
 *
 * Credentials are read from [HouseholdSession]; if either is missing, the work
 * succeeds without sending and the queue keeps the outcomes.
 */
class QuestionOutcomeSendWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Missing credentials return success rather than retry, so WorkManager applies no backoff and
     * the queue keeps every outcome for a later scheduled run.
     */
    override suspend fun doWork(): Result {
        val householdId = HouseholdSession.householdId(applicationContext) ?: return Result.success()
        val token = HouseholdSession.deviceToken(applicationContext) ?: return Result.success()
        val api = NareaApi().apply { deviceToken = token }

        val outcome = QuestionOutcomeSender.flush(
            queue = QuestionOutcomeReporter.queue(applicationContext),
            now = System.currentTimeMillis(),
        ) { batch -> api.postQuestionOutcomes(batch, householdId) }

        return when (outcome) {
            // On RETRY, WorkManager's backoff reschedules this same work, so no follow-up is
            // enqueued here.
            QuestionOutcomeSender.Flush.RETRY -> Result.retry()
            else -> {
                // More eligible items may remain, or a still-backing-off item
                // may become eligible while this batch was in flight — if work
                // remains, schedule another run under the alternate name.
                val remaining = QuestionOutcomeReporter
                    .queue(applicationContext)
                    .pending(System.currentTimeMillis())
                if (remaining.isNotEmpty()) {
                    // A run without a "name" input counts as the base name, so its follow-up goes
                    // to the "_next" name.
                    val base = inputData.getString("name")
                        ?: "question_outcome_send"
                    // The follow-up always takes the other of the two names:
                    // "question_outcome_send" schedules "question_outcome_send_next", which
                    // schedules "question_outcome_send" again.
                    val next = if (base.endsWith("_next")) {
                        "question_outcome_send"
                    } else {
                        "question_outcome_send_next"
                    }
                    QuestionOutcomeReporter.scheduleSend(applicationContext, next)
                }
                Result.success()
            }
        }
    }
}
