/*
 * Registers the high-importance shield notification channel once. It skips devices below API 26,
 * where channels do not exist, skips when no notification manager is available, and skips when the
 * channel already exists.
 */
package com.pritevo.app.shield

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.pritevo.app.R

/** Maakt het shield-notificatiekanaal aan als het nog niet bestaat. */
object ShieldNotificationChannel {
    const val ID = "narea_shield"

    fun ensure(context: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        // An existing channel is returned untouched, so changed name or description strings are
        // not applied to it here.
        if (mgr.getNotificationChannel(ID) != null) return
        val channel = NotificationChannel(
            ID,
            context.getString(R.string.shield_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.shield_notification_channel_description)
        }
        mgr.createNotificationChannel(channel)
    }
}
