package com.pritevo.app.wellness

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalTime
import java.time.ZoneId

/**
 * Arms the morning wake poll: an alarm to [WakePollReceiver] that looks whether the phone is in
 * use, so the host being up is noticed even when the app is not open. Each poll books the next
 * one ([WakePollDecision.nextPollAt]).
 */
object WakePoll {

    private const val REQUEST_CODE = 4107

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, WakePollReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Books the first poll from now: soon during an open morning, else the next morning. */
    fun arm(context: Context) {
        val app = context.applicationContext
        val minuteOfDay = LocalTime.now().let { it.hour * 60 + it.minute }
        val outcome = WakePollDecision.decide(minuteOfDay, askedToday(app), interactive = false, keyguardLocked = true)
        scheduleAt(app, WakePollDecision.nextPollAt(System.currentTimeMillis(), outcome, ZoneId.systemDefault()))
    }

    /** Removes the pending poll. */
    fun cancel(context: Context) {
        val app = context.applicationContext
        app.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(app))
    }

    /** True once today's morning check is settled. */
    fun askedToday(context: Context): Boolean = MorningWellnessManager(context).hasSettledToday()

    /** Books the poll at [atMillis], replacing any earlier one. */
    fun scheduleAt(context: Context, atMillis: Long) {
        val app = context.applicationContext
        val am = app.getSystemService(AlarmManager::class.java) ?: return
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent(app))
    }
}
