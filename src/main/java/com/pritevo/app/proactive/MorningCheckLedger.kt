package com.pritevo.app.proactive

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

/**
 * Lokaal ledger voor de ochtendcheck: per `triggerId` één `ochtendcheck_gesteld` en
 * één afsluitend `ochtendcheck_beantwoord` of `ochtendcheck_vervallen`.
 *
 * Een afsluiting wordt alleen verzonden wanneer in de prefs een open ronde voor
 * diezelfde `triggerId` bestaat. De events zelf gaan via WorkManager naar het journal.
 */
object MorningCheckLedger {

    const val EV_ASKED = "ochtendcheck_gesteld"
    const val EV_ANSWERED = "ochtendcheck_beantwoord"

    /** Hoe oud een event mag zijn voordat de worker het verzenden opgeeft (12 uur). */
    const val GIVE_UP_AFTER_MS = 12L * 60L * 60L * 1000L

    const val EV_LAPSED = "ochtendcheck_vervallen"
    private const val PREFS = "morning_check_ledger"
    private const val KEEP = 4

    /** Bewaart de id's van de laatste [KEEP] rondes. */
    private const val KEY_IDS = "ids"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val KEY_TYPE = "type"
    private const val KEY_SUBJECT = "subject"
    private const val KEY_SUMMARY = "summary"
    private const val KEY_AT = "at"

    /** Het onderwerp van een ronde: het tijdstip in UTC, afgerond op seconden. */
    fun subjectFor(at: Long): String =
        Instant.ofEpochMilli(at).truncatedTo(ChronoUnit.SECONDS).toString()

    /**
     * Registreert een gestelde ochtendcheck en geeft het tijdstip van de ronde terug.
     *
     * Een onbekende `triggerId` start een nieuwe ronde met een `gesteld`-event. Een
     * bekende maar afgesloten ronde wordt heropend; een open ronde blijft ongewijzigd.
     */
    fun onArm(context: Context, triggerId: String, now: Long): Long {
        val p = prefs(context)

        // A round counts as known once its `_at` key exists; a new round takes `now` as its time.
        val known = p.contains("${triggerId}_at")
        val at = if (known) p.getLong("${triggerId}_at", now) else now

        when (onArmDecision(known, p.getBoolean("${triggerId}_open", false))) {
            OnArm.FIRST -> {
                // Alleen de laatste [KEEP] rondes bewaren; sleutels van oudere rondes opruimen.
                val all = (p.getString(KEY_IDS, "") ?: "")
                    .split(",").filter { it.isNotBlank() }
                // Example: stored ids a,b,c,d plus new e keep b,c,d,e. The keys for a are removed,
                // so arming a again later starts a fresh round.
                val kept = (all + triggerId).takeLast(KEEP)

                val editor = p.edit()
                all.filter { it !in kept }.forEach {
                    editor.remove("${it}_at").remove("${it}_open")
                }
                editor
                    .putString(KEY_IDS, kept.joinToString(","))
                    .putLong("${triggerId}_at", now)
                    .putBoolean("${triggerId}_open", true)
                    .apply()

                post(context, triggerId, EV_ASKED, subjectFor(now), "Ochtendcheck gesteld")
            }
            OnArm.REOPEN -> {
                // The reopened round keeps its first time, so the new asked event carries the same
                // subject as the original one.
                p.edit().putBoolean("${triggerId}_open", true).apply()
                post(
                    context, triggerId, EV_ASKED, subjectFor(at),
                    "Ochtendcheck heropend: antwoord was niet duidelijk",
                )
            }
            OnArm.NONE -> Unit
        }
        // For a known round this is the stored start time, not `now`.
        return at
    }

    /**
     * Wat [onArm] doet: een nieuwe ronde beginnen, een afgesloten ronde heropenen,
     * of niets doen.
     *
     * Testbaar zonder Android.
     */
    enum class OnArm {
        FIRST,
        REOPEN,
        NONE,
    }

    /**
     * An open round yields NONE, so arming it again posts no duplicate asked event.
     */
    fun onArmDecision(known: Boolean, open: Boolean): OnArm = when {
        !known -> OnArm.FIRST
        !open -> OnArm.REOPEN
        else -> OnArm.NONE
    }

    /**
     * Sluit de ronde af als beantwoord — maar alleen als er een open `gesteld`
     * tegenover staat.
     */
    fun onAnswered(context: Context, triggerId: String) {
        // Het wekkersignaal altijd stoppen, ook zonder open ronde.
        runCatching { MorningAlarmSignal.stop(context) }
        // `close` returns false when no round is open, so a repeated answer reports no second
        // outcome.
        if (close(context, triggerId, EV_ANSWERED, "beantwoord", "Ochtendcheck beantwoord")) {
            // Alleen een afgesloten open ronde levert een uitkomst op.
            runCatching {
                QuestionOutcomeReporter.report(
                    context,
                    triggerId,
                    TriggerSourceType.MORNING_WELLNESS_CHECKIN,
                    QuestionOutcome.BEANTWOORD,
                )
            }
        }
    }

    /**
     * Markeert elke bewaarde ronde als beantwoord; alleen open rondes worden afgesloten.
     */
    fun onAnsweredAllOpen(context: Context) {
        runCatching { MorningAlarmSignal.stop(context) }
        val all = (prefs(context).getString(KEY_IDS, "") ?: "")
            .split(",").filter { it.isNotBlank() }
        // Each id goes through `onAnswered`; rounds that are already closed post nothing.
        all.forEach { onAnswered(context, it) }
    }

    /**
     * Sluit een open ronde af als vervallen; geeft `false` als er geen open ronde was.
     */
    fun onLapsed(context: Context, triggerId: String, reason: String): Boolean =
        close(
            context, triggerId, EV_LAPSED, reason.take(100),
            "Ochtendcheck vervallen: $reason",
        )

    private fun close(
        context: Context, triggerId: String, event: String, subject: String, summary: String,
    ): Boolean {
        val p = prefs(context)
        // A missing flag counts as closed, so unknown or pruned ids never post a closing event.
        if (!p.getBoolean("${triggerId}_open", false)) return false

        // The flag is cleared before posting. `apply` updates the in-memory prefs at once, so a
        // second close sees the round as closed.
        p.edit().putBoolean("${triggerId}_open", false).apply()
        post(context, triggerId, event, subject, summary)
        return true
    }

    private fun post(
        context: Context, triggerId: String, eventType: String, subject: String, summary: String,
    ) {
        // Enqueue errors are swallowed, and the prefs change made by the caller stays in place
        // either way.
        runCatching {
            // KEY_AT records when the event was queued, and the worker measures its age from that
            // time. If earlier work in the chain failed or was cancelled, APPEND_OR_REPLACE starts
            // a new chain instead of inheriting that failure.
            val request = OneTimeWorkRequest.Builder(Worker::class.java)
                .setInputData(
                    Data.Builder()
                        .putString(KEY_TYPE, eventType)
                        .putString(KEY_SUBJECT, subject)
                        .putString(KEY_SUMMARY, summary)
                        .putLong(KEY_AT, System.currentTimeMillis())
                        .build(),
                )
                // Wachten op een verbinding in plaats van direct te mislukken.
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            // Eén keten per triggerId: events van dezelfde ronde worden na elkaar verzonden.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(
                    "ochtendcheck_$triggerId",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    request,
                )
        }
    }

    /**
     * Verzendt één journal-event; bij een fout opnieuw proberen met exponentiële
     * backoff, opgeven wanneer het event ouder is dan [GIVE_UP_AFTER_MS].
     */
    class Worker(
        context: Context,
        params: WorkerParameters,
    ) : CoroutineWorker(context, params) {

        override suspend fun doWork(): Result {
            // A missing type or subject cannot be repaired by retrying, so the job fails outright.
            val eventType = inputData.getString(KEY_TYPE) ?: return Result.failure()
            val subject = inputData.getString(KEY_SUBJECT) ?: return Result.failure()
            // Without a summary, the event type is used in its place.
            val summary = inputData.getString(KEY_SUMMARY) ?: eventType

            // Events older than 12 hours (43,200,000 ms) are dropped. A missing KEY_AT reads as 0,
            // so such a job fails at once.
            if (System.currentTimeMillis() - inputData.getLong(KEY_AT, 0L) >
                GIVE_UP_AFTER_MS
            ) {
                return Result.failure()
            }

            // Without a household id there is nowhere to send the event, so the job is not
            // retried.
            val householdId = HouseholdSession.householdId(applicationContext)
                ?: return Result.failure()

            val api = NareaApi().apply {
                deviceToken = HouseholdSession.deviceToken(applicationContext)
            }
            val sent = runCatching {
                api.addJournalEvent(
                    householdId = householdId,
                    eventType = eventType,
                    summary = summary,
                    subject = subject,
                )
            }
            // Any exception from the API counts as a failed send and is retried with exponential
            // backoff starting at 30 seconds.
            return if (sent.isSuccess) Result.success() else Result.retry()
        }
    }
}
