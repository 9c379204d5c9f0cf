/*
 * Runs the protection check as periodic background work: each WorkManager tick calls
 * ProtectionWatch.check with trigger "hourly", and schedule registers the job under one unique
 * name.
 */
package com.pritevo.app.shield.watch

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * The hourly heartbeat: each tick re-reads and re-judges the protections.
 */
class ProtectionCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        ProtectionWatch.check(applicationContext, trigger = "hourly")
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "protection_check"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<ProtectionCheckWorker>(1, TimeUnit.HOURS).build()
            // With KEEP, a job already enqueued under this name is left as is, so calling schedule
            // again does not restart the hourly period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
