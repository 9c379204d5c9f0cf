/*
 * Builds and posts the reminder notifications, which open MainActivity with an "open_chat" extra
 * when tapped. show registers the channel before every post, so callers need no setup call first.
 * build attaches the tap intent and the blue, colorized big-text styling. CHANNEL_ID ties the
 * channel to each notification.
 */
package com.pritevo.app.reminder

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.pritevo.app.R
import com.pritevo.app.ui.MainActivity

object Notifications {
    const val CHANNEL_ID = "narea_reminders"

    fun ensureChannel(context: Context) {
        val channel = NotificationChannelCompat.Builder(
            CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_HIGH,
        )
            .setName(context.getString(R.string.notif_channel_reminders_name))
            .setDescription(context.getString(R.string.notif_channel_reminders_description))
            .build()
        // Calling this again with the same channel id keeps a single channel, so repeating it on
        // every show is harmless.
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    fun build(context: Context, title: String, text: String): Notification {
        val openIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("open_chat", true)
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops the
            // activities above it, instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code comes from the title, so reminders with equal titles share one
        // PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            title.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_narea)
            .setColor(0xFF1565C0.toInt())
            .setColorized(true)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
    }

    fun show(context: Context, id: Int, title: String, text: String) {
        ensureChannel(context)
        // Without the notification permission the notification is silently skipped.
        try {
            // Posting again with an id already shown replaces that notification rather than adding
            // a second one.
            NotificationManagerCompat.from(context).notify(id, build(context, title, text))
        } catch (e: SecurityException) {
        }
    }
}
