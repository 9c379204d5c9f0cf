package com.pritevo.app.reminder

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Sincroniza a telemetria de lembretes com o servidor a cada 6 h, quando a rede está
 * disponível. Lê as fontes cruas do Room, agrega localmente e envia só os agregados.
 * Se o envio falhar, tenta de novo depois.
 */
class ReminderStatsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a household or a device token there is nothing to send; success rather than
        // retry avoids backoff, and the next periodic run checks again.
        val hh = HouseholdSession.householdId(applicationContext) ?: return Result.success()
        val token = HouseholdSession.deviceToken(applicationContext) ?: return Result.success()
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        val sources = NareaDatabase.get(applicationContext).reminderStatsDao()
            .sources(ReminderStatsAggregator.windowStart(now, zone, WINDOW_DAYS), now.toEpochMilli())
        val rows = ReminderStatsAggregator.aggregate(sources, zone)
        // Nothing to report, so no request is made.
        if (rows.isEmpty()) return Result.success()
        return try {
            val api = NareaApi()
            api.deviceToken = token
            // At most 400 rows go out per run; any beyond that are not sent this time.
            api.reportReminderStats(hh, ReminderStatsBody(rows.take(400)))
            Result.success()
        } catch (e: Throwable) {
            // Any failure, including network errors, is retried later by WorkManager.
            Result.retry()
        }
    }

    companion object {
        const val WINDOW_DAYS = 14

        /** Agenda a sincronização periódica, mantendo a que já estiver agendada. */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequestBuilder<ReminderStatsWorker>(6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("reminder_stats_sync", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
