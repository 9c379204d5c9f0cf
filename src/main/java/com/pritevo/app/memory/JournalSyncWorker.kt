/*
 * Fetches the household's journal events for a recent window and sends each unprocessed event that
 * is worth following up to the analysis endpoint. It maps the reply into a JournalAnalysisResult
 * and hands it to JournalSyncPass.applyOne, together with the memory store, DAOs and online sync
 * it uses. For "one_off" suggestions it also builds a trigger candidate, stores it and schedules
 * it. If health consent, the household id or the device token is missing, the run ends early with
 * success. If a failure is not caught per event, the whole run retries. The companion enqueues a
 * daily unique periodic run and an on-demand one-time run, and both need a network connection.
 */
package com.pritevo.app.memory

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.JournalPatternScheduler
import com.pritevo.app.proactive.JournalTriggerSource
import com.pritevo.app.proactive.TriggerScheduler
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/** Background sync of family journal events into memories and proactive follow-ups. */
class JournalSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Missing consent, household or token returns success rather than retry, so no backoff
        // retries are queued; a periodic run simply waits for its next period.
        if (!HealthConsent.allowsHealth(applicationContext)) return Result.success()
        val hid = HouseholdSession.householdId(applicationContext) ?: return Result.success()
        val deviceTok = HouseholdSession.deviceToken(applicationContext) ?: return Result.success()
        val db = NareaDatabase.get(applicationContext)
        val familyApi = FamilyApi().apply { deviceToken = deviceTok }
        // NareaApi gets a lambda that reads the session token again each time it is invoked,
        // whereas FamilyApi is given the value already read above.
        val naApi = NareaApi(deviceTokenProvider = { HouseholdSession.deviceToken(applicationContext) })
        val memoryStore =
            MemoryStore(
                canonicalDao = db.canonicalMemoryDao(),
                candidateDao = db.memoryCandidateDao(),
                personDao = db.personDao(),
                auditDao = db.memoryAuditDao(),
                hostName = { Profile.name(applicationContext) },
            )
        val onlineMemorySync = OnlineMemorySync(db.canonicalMemoryDao(), db.onlineSyncStateDao(), naApi)
        return try {
            // The window starts 30 days before today and ends tomorrow, both as yyyy-MM-dd strings
            // from LocalDate.toString. For example, if today is day 31 of a month, start is day 1
            // of that month and end is day 1 of the next month.
            val end = LocalDate.now().plusDays(1).toString()
            val start = LocalDate.now().minusDays(30).toString()
            val range = familyApi.journalEventsRange(hid, start, end)
            range.days.forEach { day ->
                day.events.forEach { event ->
                    val syncStateDao = db.journalSyncStateDao()
                    // Events already recorded in the sync state are skipped, so fetching the same
                    // 30-day window on every run does not analyze them again.
                    if (syncStateDao.isProcessed(event.id)) return@forEach
                    // Events not worth a follow-up are marked with the current time straight away,
                    // so later runs skip them without calling the analysis endpoint.
                    if (!JournalFollowUpSource.isWorthFollowingUp(event.source, event.eventType)) {
                        syncStateDao.upsert(JournalSyncState(event.id, System.currentTimeMillis()))
                        return@forEach
                    }
                    // A thrown error or null analysis skips the event without marking it, so it is
                    // tried again on later runs while it stays inside the window.
                    val analysis =
                        runCatching {
                            naApi.analyzeJournalEvent(
                                eventType = event.eventType,
                                summary = event.summary,
                                importance = event.importance,
                                eventDate = event.eventDate,
                            )
                        }.getOrNull() ?: return@forEach
                    // Copies the network reply into the types applyOne takes. The memory part
                    // stays null when the analysis has none, while the proactive part is always
                    // built.
                    val result =
                        JournalAnalysisResult(
                            journalEventId = event.id,
                            source = event.source,
                            memory =
                                analysis.memory?.let {
                                    JournalMemorySuggestionResult(
                                        type = it.type,
                                        predicate = it.predicate,
                                        objectValue = it.`object`,
                                        stability = it.stability,
                                    )
                                },
                            proactive =
                                JournalProactiveSuggestionResult(
                                    kind = analysis.proactive.kind,
                                    spokenMessage = analysis.proactive.spokenMessage,
                                    visualMessage = analysis.proactive.visualMessage,
                                    timeOfDay = analysis.proactive.timeOfDay,
                                    daysOfWeek = analysis.proactive.daysOfWeek,
                                    windowDays = analysis.proactive.windowDays,
                                    spokenVariations = analysis.proactive.spokenVariations,
                                    topic = analysis.proactive.topic,
                                    eventDate = analysis.proactive.eventDate,
                                    followUpKind = analysis.proactive.followUpKind,
                                ),
                        )
                    // Exceptions in this block are swallowed per event, so one failing event
                    // neither stops the loop nor makes the run retry.
                    runCatching {
                        JournalSyncPass.applyOne(
                            analysis = result,
                            memoryStore = memoryStore,
                            canonicalDao = db.canonicalMemoryDao(),
                            patternDao = db.journalPatternDao(),
                            syncStateDao = db.journalSyncStateDao(),
                            now = System.currentTimeMillis(),
                            onlineSync = onlineMemorySync,
                        )
                        // Only "one_off" suggestions create a trigger here; other kinds are
                        // handled only through applyOne.
                        if (result.proactive.kind == "one_off") {
                            val topic = result.proactive.topic
                            val followUpKind = result.proactive.followUpKind
                            val journalContext =
                                JournalTriggerSource.contextForFollowUp(
                                    topic = topic,
                                    eventDate = result.proactive.eventDate,
                                    followUpKind = followUpKind,
                                )
                            // Falls back to the topic when there is no spoken message, and no
                            // trigger is made when both are null. The same text then serves as
                            // both the spoken and the visual message.
                            val message = result.proactive.spokenMessage ?: topic
                            if (message != null) {
                                // windowDays defaults to 3 when the analysis gives none.
                                // scheduledAt comes from followUpAt, using the event date, today
                                // and the device's default zone.
                                val trigger =
                                    JournalTriggerSource.candidateForFollowUp(
                                        journalEventId = event.id,
                                        spokenMessage = message,
                                        visualMessage = message,
                                        windowDays = result.proactive.windowDays ?: 3,
                                        scheduledAt =
                                            JournalTriggerSource.followUpAt(
                                                eventDate = result.proactive.eventDate,
                                                today = LocalDate.now(),
                                                zone = ZoneId.systemDefault(),
                                            ),
                                        contextJson = journalContext,
                                    )
                                // Persists the candidate and then hands it to TriggerScheduler.
                                db.triggerCandidateDao().upsert(trigger)
                                TriggerScheduler(applicationContext).schedule(trigger)
                            }
                        }
                    }
                }
            }
            // Runs once after the loop, and only if nothing outside the per-event catches threw;
            // otherwise the catch below skips it.
            JournalPatternScheduler(applicationContext).scheduleToday()
            Result.success()
        } catch (_: Throwable) {
            // Any throwable is caught here, including failures of the range fetch and of the
            // sync-state DAO calls outside runCatching. It asks WorkManager to run the work again
            // later.
            Result.retry()
        }
    }

    companion object {
        fun schedule(context: Context) {
            // Network-connected constraint; the work waits until a connection is available.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val work =
                PeriodicWorkRequestBuilder<JournalSyncWorker>(1, TimeUnit.DAYS)
                    .setConstraints(constraints)
                    .build()
            // KEEP leaves an existing "journal_sync" schedule untouched, so calling this
            // repeatedly does not restart the daily period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "journal_sync",
                ExistingPeriodicWorkPolicy.KEEP,
                work,
            )
        }

        fun syncNow(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val work =
                OneTimeWorkRequestBuilder<JournalSyncWorker>()
                    .setConstraints(constraints)
                    .build()
            // Uses a different unique name from the periodic work, so a manual sync is independent
            // of the schedule. KEEP drops this request while an earlier "journal_sync_now" is
            // still pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "journal_sync_now",
                ExistingWorkPolicy.KEEP,
                work,
            )
        }
    }
}
