package com.pritevo.app.wellness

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
import com.pritevo.app.health.StepSync
import com.pritevo.app.health.readStepSensorOnce
import com.pritevo.app.net.ActivityEventWire
import com.pritevo.app.net.NareaApi
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/** Periodically uploads locally recorded activity events, step data and the device timezone for the household. */
class ActivitySyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // With no household, this reports success so the periodic schedule continues without
        // retries.
        val householdId = HouseholdSession.householdId(applicationContext) ?: return Result.success()
        val api = NareaApi(deviceTokenProvider = { HouseholdSession.deviceToken(applicationContext) })

        // Report the device timezone when it changed or at most once per local day; failures are ignored.
        runCatching {
            val tz = ZoneId.systemDefault().id
            val prefs = applicationContext.getSharedPreferences("host_timezone_sync", Context.MODE_PRIVATE)
            val todayKey = LocalDate.now().toString()
            val lastZone = prefs.getString("zone", null)
            val lastDay = prefs.getString("day", null)
            if (lastZone != tz || lastDay != todayKey) {
                api.syncHostTimezone(householdId, tz)
                // This is stored only after the call returns, so a thrown call leaves both keys
                // unchanged and the next run tries again.
                prefs.edit().putString("zone", tz).putString("day", todayKey).apply()
            }
        }

        // Take a fresh step sensor reading before steps are synced; failures are ignored.
        runCatching { readStepSensorOnce(applicationContext) }

        // Sync step data; a failure here does not block the event upload.
        runCatching { StepSync.sync(applicationContext, api, householdId) }

        val prefs = applicationContext.getSharedPreferences("activity_sync", Context.MODE_PRIVATE)
        val lastSyncedTs = prefs.getLong("last_synced_timestamp", 0L)

        val dao = NareaDatabase.get(applicationContext).activityEventDao()
        val pending = dao.since(lastSyncedTs + 1) // Start just after the last synced timestamp.
        // With nothing new, the run succeeds and the cursor stays where it is.
        if (pending.isEmpty()) return Result.success()

        return runCatching {
            // 1,234 pending events go up as three calls of 500, 500 and 234.
            for (chunk in pending.map { ActivityEventWire(it.timestamp, it.eventType) }.chunked(500)) {
                api.syncActivityEvents(householdId, chunk)
            }
            // The cursor moves only after every chunk succeeds; after a failure, the retry sends
            // all pending events again, including chunks already accepted.
            prefs.edit().putLong("last_synced_timestamp", pending.last().timestamp).apply()
        }.fold(
            onSuccess = { Result.success() },
            onFailure = { Result.retry() }
        )
    }

    companion object {
        fun schedule(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // KEEP leaves an already scheduled request in place, so repeated calls do not restart
            // the 6-hour period.
            val work = PeriodicWorkRequestBuilder<ActivitySyncWorker>(6, TimeUnit.HOURS).setConstraints(constraints).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("activity_sync", ExistingPeriodicWorkPolicy.KEEP, work)
        }
    }
}
