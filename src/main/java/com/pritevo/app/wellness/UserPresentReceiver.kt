package com.pritevo.app.wellness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/**
 * The host unlocked the phone: counts as a screen-on for the morning check
 * ([MorningWellnessManager.recordScreenOn]).
 */
class UserPresentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_USER_PRESENT) return
        runCatching { MorningWellnessManager(context.applicationContext).recordScreenOn() }
    }

    companion object {
        /** Registers the receiver process-wide; a failure leaves the wake poll as the only signal. */
        fun register(context: Context) {
            runCatching {
                ContextCompat.registerReceiver(
                    context.applicationContext,
                    UserPresentReceiver(),
                    IntentFilter(Intent.ACTION_USER_PRESENT),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            }
        }
    }
}
