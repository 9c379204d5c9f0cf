/*
 * Runs the guided-help inactivity check on an alarm. Each tick loads the stored session, passes
 * its timestamps, reminder flag and turn count to GuidedHelpDecision.decide, and acts on the
 * outcome: remind and re-arm, close, or re-arm to wait. arm and cancel build the same
 * PendingIntent, so arming again replaces the pending alarm and cancel removes it.
 */
package com.pritevo.app.proactive

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ticks the guided-help inactivity state machine. Each alarm re-reads
 * persisted state so it always acts on the current session.
 */
class GuidedHelpReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so the IO coroutine can
        // finish its work.
        val pending = goAsync()
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val storage = GuidedHelpStore.of(app)
                // With no stored session, the tick ends without re-arming, so checks stop.
                val s = GuidedHelpStore.current(storage) ?: return@launch
                when (GuidedHelpDecision.decide(
                    s.startedAt, s.lastActivityAt, System.currentTimeMillis(),
                    s.reminderSent, s.turns,
                )) {
                    GuidedHelpOutcome.REMIND -> {
                        // The reminderSent flag is saved before speaking, so the next tick sees it
                        // set.
                        GuidedHelpStore.markReminded(storage)
                        GuidedHelpSession.speakReminder(app, s)
                        arm(app, 900_000L) // check again in 15 minutes
                    }
                    GuidedHelpOutcome.CLOSE -> {
                        // Nothing is re-armed here, so closing ends the chain of ticks.
                        GuidedHelpSession.closeUnfinished(app, s)
                    }
                    GuidedHelpOutcome.WAIT -> arm(app, 600_000L) // check again in 10 minutes
                }
            } finally {
                // Runs on every path, including the early return, so the async broadcast is always
                // released.
                pending.finish()
            }
        }
    }

    companion object {
        private const val ACTION = "com.pritevo.app.action.GUIDED_HELP_TICK"

        fun arm(context: Context, afterMs: Long) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            // Same request code, action and flags as cancel, so both match one alarm.
            val pi = PendingIntent.getBroadcast(
                context, ACTION.hashCode(),
                Intent(context, GuidedHelpReceiver::class.java).setAction(ACTION),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val at = System.currentTimeMillis() + afterMs
            try {
                // setExactAndAllowWhileIdle can throw when exact alarms are not allowed. For
                // example, afterMs 600000 gives an alarm at now plus 10 minutes.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } catch (e: Throwable) {
                am.set(AlarmManager.RTC_WAKEUP, at, pi) // inexact fallback
            }
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            val pi = PendingIntent.getBroadcast(
                context, ACTION.hashCode(),
                Intent(context, GuidedHelpReceiver::class.java).setAction(ACTION),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            am.cancel(pi)
        }
    }
}
