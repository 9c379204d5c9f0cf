/*
 * Registers the channels that the family pushes post to: a high-importance alert channel with
 * alarm sound and vibration, a default-importance info channel and a high-importance signal
 * channel. ensure does nothing below Android O and may run repeatedly. The alert channel is
 * deleted before being created again, but only while none of its notifications is active.
 */
package com.pritevo.app.family.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import com.pritevo.app.R

/** Gedeelde kanaal-IDs en registratie voor de push-meldingen. */
internal object NotificationChannels {
    // Huisstijl-accentkleur (blauw).
    const val BRAND_BLUE: Int = 0xFF1565C0.toInt()

    /**
     * The alert and info ids repeat the literal values of the messaging service's own constants;
     * the signal id is reached through PanicSignalPush.channelId.
     */
    const val CH_ALERT = "narea_family_alert"
    const val CH_SIGNAL = "narea_family_signal"
    const val CH_INFO = "narea_family_info"

    /** Maakt de meldingskanalen aan (vanaf Android O). */
    fun ensure(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return

        // Het alert-kanaal eerst verwijderen (alleen als er geen alarm zichtbaar is) en daarna opnieuw aanmaken.
        if (mgr.activeNotifications.none { it.notification.channelId == CH_ALERT }) {
            mgr.deleteNotificationChannel(CH_ALERT)
        }

        // 1) Alarm: alarmgeluid en trillingspatroon.
        val alarmUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Alarm usage plays the channel sound on the alarm stream. The URI is the device's alarm
        // ringtone, or the default notification sound when none is set.
        val alarmAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Creating a channel whose id already exists leaves its importance, sound and vibration
        // unchanged; only its name and description are updated.
        mgr.createNotificationChannel(
            NotificationChannel(CH_ALERT, context.getString(R.string.notif_channel_alert_name), NotificationManager.IMPORTANCE_HIGH).apply {
                description = context.getString(R.string.notif_channel_alert_description)
                setSound(alarmUri, alarmAttrs)
                enableVibration(true)
                // Same pattern as AlarmPlayer: an immediate start, then three 500 ms pulses with
                // 200 ms gaps.
                vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 500)
            }
        )

        // 2) Niet-dringend: een standaard-prioriteit, standaardgeluid.
        mgr.createNotificationChannel(
            NotificationChannel(CH_INFO, context.getString(R.string.notif_channel_info_name), NotificationManager.IMPORTANCE_DEFAULT)
        )

        // 3) Signaal: hoge prioriteit.
        mgr.createNotificationChannel(
            NotificationChannel(CH_SIGNAL, context.getString(R.string.notif_channel_signal_name), NotificationManager.IMPORTANCE_HIGH).apply {
                // The signal channel has no custom sound, so the system default applies.
                description = context.getString(R.string.notif_channel_signal_description)
            }
        )
    }
}
