package com.pritevo.app.proactive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The stop action of the morning alarm notification: the host stopped the alarm for the check
 * in the trigger id extra.
 */
class MorningAlarmStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        MorningAlarmSignal.hostStopped(context, intent.getStringExtra(MorningAlarmSignal.EXTRA_TRIGGER_ID))
    }
}
