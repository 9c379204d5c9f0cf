package com.pritevo.app.proactive

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.pritevo.app.role.HostOnly

import java.util.concurrent.TimeUnit

/**
 * Registers a [TriggerCandidate]'s alarm.
 *
 * Exact-timing candidates use an exact alarm when the platform allows it; where
 * exact alarms are restricted they fall back to a non-exact
 * setAndAllowWhileIdle alarm. Scheduling does nothing unless [HostOnly] allows it.
 */
class TriggerScheduler(private val context: Context) {
    private val alarmManager = context.getSystemService(AlarmManager::class.java)!!

    /** Schedules the alarm for [candidate]. */
    fun schedule(candidate: TriggerCandidate) {
        if (!HostOnly.allows(context)) return
        val intent = Intent(context, TriggerReceiver::class.java).apply {
            action = TriggerReceiver.ACTION
            putExtra(TriggerReceiver.EXTRA_TRIGGER_ID, candidate.id)
        }
        // The request code, action and receiver class identify this alarm; cancel must rebuild the
        // same three. Rescheduling the same id updates this PendingIntent and replaces its earlier
        // alarm.
        val pending = PendingIntent.getBroadcast(
            context,
            candidate.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Non-exact candidates take this path without needing exact-alarm access.
        if (!candidate.requiresExactTiming) {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                candidate.scheduledAt,
                pending,
            )
            return
        }

        // The SDK check comes first so canScheduleExactAlarms, which exists only from API 31, is
        // never called below it.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            canUseExactAlarm(Build.VERSION.SDK_INT, alarmManager.canScheduleExactAlarms())
        try {
            if (canExact) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    candidate.scheduledAt,
                    pending,
                )
            } else {
                // Exact alarms are restricted on this device/version: degrade to
                // a non-exact allow-while-idle alarm rather than silently skip.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    candidate.scheduledAt,
                    pending,
                )
            }
        } catch (e: SecurityException) {
            // A SecurityException on exact-alarm scheduling must not crash or
            // lose the trigger.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                candidate.scheduledAt,
                pending,
            )
        }
    }

    /** Cancels any pending alarm for [candidate]. */
    fun cancel(candidate: TriggerCandidate) {
        // Extras take no part in PendingIntent matching, so the id extra is not needed here.
        // FLAG_NO_CREATE returns null when nothing matches, so cancelling creates no intent.
        // Unlike schedule, there is no HostOnly check.
        val intent = Intent(context, TriggerReceiver::class.java).apply {
            action = TriggerReceiver.ACTION
        }
        val pending = PendingIntent.getBroadcast(
            context,
            candidate.id.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )
        if (pending != null) alarmManager.cancel(pending)
    }

    /**
     * Schedules the periodic 15-minute worker that re-checks deferred triggers,
     * keeping an already enqueued one.
     */
    fun scheduleDeferredRecheck() {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work. KEEP
        // means repeated calls leave the existing period unchanged.
        val request = PeriodicWorkRequestBuilder<DeferredTriggerRecheckWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "proactive_deferred_recheck",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    companion object {
        /**
         * Returns whether exact alarms can be scheduled. On API 31+ the user may
         * deny the exact-alarm special access; below 31 exact alarms are always
         * allowed (no special access needed).
         */
        fun canUseExactAlarm(sdkInt: Int, canScheduleExactAlarms: Boolean): Boolean =
            sdkInt < Build.VERSION_CODES.S || canScheduleExactAlarms
    }
}
