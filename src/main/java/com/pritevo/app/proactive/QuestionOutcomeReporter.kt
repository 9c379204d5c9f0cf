package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pritevo.app.agenda.NareaDatabase
import java.util.concurrent.TimeUnit

// Zet uitkomsten van vragen in een lokale wachtrij en plant het versturen ervan via WorkManager.
object QuestionOutcomeReporter {

    private const val TAG = "QuestionOutcome"
    private const val WORK = "question_outcome_send"
    // Vertraging in minuten voordat de verzending start.
    private const val SEND_DELAY_MIN = 5L

    /**
     * Volatile lets the double-checked read outside the lock see a fully published instance.
     */
    @Volatile
    private var shared: OutcomeQueue? = null

    /**
     * Every caller gets the same OutcomeQueue, so all reports in the process share one store.
     */
    fun queue(context: Context): OutcomeQueue =
        shared ?: synchronized(this) {
            // The second check inside the lock stops two threads that both saw null from each
            // creating a queue.
            shared ?: OutcomeQueue(PrefsOutcomeStore(context)).also { shared = it }
        }

    // Zet een uitkomst in de wachtrij en plant de verzending als dat gelukt is. Fouten worden
    // ingeslikt, zodat rapportage de aanroeper nooit laat falen.
    fun report(context: Context, triggerId: String, sourceType: TriggerSourceType, outcome: QuestionOutcome, reason: OutcomeReason = OutcomeReason.GEEN, at: Long = System.currentTimeMillis()) {
        try {
            // The clock is read separately from `at`, which may lie in the past or the future and
            // only sets eligibility.
            val now = System.currentTimeMillis()
            // A send is planned only when the entry was added. Unreported sources and a false
            // result from add schedule nothing.
            if (enqueue(queue(context), triggerId, sourceType, outcome, reason, at, now)) {
                // Only the code summary is logged, never the trigger id.
                Log.i(TAG, "in de rij: ${QuestionOutcomeCodes.summary(sourceType, outcome, reason)}")
                // All reports share one unique work name. Under KEEP, a later report does not
                // restart the pending five-minute delay.
                scheduleSend(context, WORK)
            }
        } catch (e: Throwable) { /* rapportage mag de aanroeper niet laten falen */ }
    }

    // queue_key = triggerId|uitkomst. Het tijdstip ligt hoogstens een minuut na `now`.
    internal fun enqueue(
        queue: OutcomeQueue,
        triggerId: String,
        sourceType: TriggerSourceType,
        outcome: QuestionOutcome,
        reason: OutcomeReason,
        at: Long,
        now: Long,
    ): Boolean {
        // Unreported sources never reach the queue.
        if (!QuestionOutcomeCodes.isReported(sourceType)) return false
        // The key allows one entry per trigger per outcome. Eligibility is capped at one minute
        // ahead: with now=0 and at=300000, it becomes 60000, while a past `at` stays as it is.
        return queue.add(
            key = "$triggerId|${outcome.code}",
            summary = QuestionOutcomeCodes.summary(sourceType, outcome, reason),
            eventAt = minOf(at, now + 60_000L),
            now = now,
            group = triggerId,
            rank = outcome.finalRank,
        )
    }

    /** Zet een verlopen trigger in de wachtrij als `onderdrukt` met reden `venster_verlopen`. */
    internal fun enqueueExpired(queue: OutcomeQueue, candidate: TriggerCandidate, now: Long): Boolean = enqueue(queue, candidate.id, candidate.sourceType, QuestionOutcome.ONDERDRUKT, OutcomeReason.VENSTER_VERLOPEN, candidate.scheduledAt, now)

    fun reportExpired(context: Context, candidate: TriggerCandidate) {
        // scheduledAt serves as `at`, so an expired trigger whose time has passed is eligible at
        // once.
        report(context, candidate.id, candidate.sourceType, QuestionOutcome.ONDERDRUKT, OutcomeReason.VENSTER_VERLOPEN, candidate.scheduledAt)
    }

    // Meldt een uitkomst als alleen het trigger_id bekend is; de bron wordt in de database
    // opgezocht. Een onbekende trigger wordt niet gemeld.
    suspend fun reportForTrigger(context: Context, triggerId: String, outcome: QuestionOutcome, reason: OutcomeReason = OutcomeReason.GEEN, at: Long = System.currentTimeMillis()) {
        try {
            val dao = NareaDatabase.get(context.applicationContext).triggerCandidateDao()
            // An unknown trigger returns quietly inside the try, without reporting or scheduling
            // anything.
            val source = dao.get(triggerId)?.sourceType ?: return
            report(context, triggerId, source, outcome, reason, at)
        } catch (e: Throwable) { /* rapportage mag de aanroeper niet laten falen */ }
    }

    // Plant de verzending met vertraging, alleen met netwerkverbinding.
    internal fun scheduleSend(context: Context, name: String) {
        // The first attempt runs after five minutes. Retries back off linearly in five-minute
        // steps and run only with a network connection.
        val request = OneTimeWorkRequestBuilder<QuestionOutcomeSendWorker>()
            .setInitialDelay(SEND_DELAY_MIN, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.LINEAR, 5L, TimeUnit.MINUTES)
            .setInputData(workDataOf("name" to name))
            .build()
        // KEEP: een al geplande verzending met dezelfde naam blijft staan.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
    }

}
