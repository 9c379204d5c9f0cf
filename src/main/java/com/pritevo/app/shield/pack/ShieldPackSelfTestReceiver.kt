package com.pritevo.app.shield.pack

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Runs [ShieldPackDeviceCheck] against the installed pack when it receives [ACTION].
 */
class ShieldPackSelfTestReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        // goAsync keeps the broadcast alive while the check runs off the main thread.
        val app = context.applicationContext
        val pending = goAsync()
        Thread({
            try {
                ShieldPackDeviceCheck.run(app)
            } catch (t: Throwable) {
                Log.w("NareaShieldPack", "selftest broadcast failed: ${t.javaClass.simpleName}")
            } finally {
                // Finishing in finally releases the pending broadcast even when the check throws.
                pending.finish()
            }
        }, "narea-shield-pack-selftest").apply {
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
    }

    companion object {
        const val ACTION = "com.pritevo.app.SHIELD_PACK_SELFTEST"
    }
}
