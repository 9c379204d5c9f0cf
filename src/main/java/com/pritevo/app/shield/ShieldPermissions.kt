package com.pritevo.app.shield

import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Opent het systeemscherm voor Meldingstoegang. */
object ShieldPermissions {
    fun openNotificationAccessSettings(context: Context) {
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: Throwable) {
            // Instellingenscherm niet te openen; stil negeren.
        }
    }
}
