package com.pritevo.app.wellness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The inactivity alarm set by [InactivityCheckManager.schedule]: raises the pending check. */
class InactivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        InactivityCheckManager.triggerCheck(context)
    }
}
