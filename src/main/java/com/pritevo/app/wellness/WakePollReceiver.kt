package com.pritevo.app.wellness

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import java.time.LocalTime
import java.time.ZoneId

/**
 * Decides what the current wake poll means, records a screen-on when the host is up,
 * and schedules the next poll.
 */
class WakePollReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // applicationContext on the way in, in case anything in here outlives this receiver's
        // ~10s window.
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        // Local wall-clock minutes, 0 to 1439; 07:30 gives 450.
        val minuteOfDay = LocalTime.now().let { it.hour * 60 + it.minute }

        val powerManager = app.getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as not interactive.
        val interactive = powerManager?.isInteractive == true

        val keyguardManager = app.getSystemService(KeyguardManager::class.java)
        val keyguardLocked = keyguardManager?.isKeyguardLocked == true

        val outcome = WakePollDecision.decide(
            minuteOfDay,
            WakePoll.askedToday(app),
            interactive,
            keyguardLocked,
        )

        Log.i("WakePoll", "outcome=$outcome interactive=$interactive keyguardLocked=$keyguardLocked")

        if (outcome == WakePollOutcome.HOST_IS_UP) {
            // runCatching keeps a failed recording from skipping the reschedule below, which would
            // leave no next poll booked from here.
            runCatching { MorningWellnessManager(app).recordScreenOn() }
        }

        // This runs for every outcome, so each poll books the next one.
        WakePoll.scheduleAt(app, WakePollDecision.nextPollAt(now, outcome, ZoneId.systemDefault()))
    }
}
