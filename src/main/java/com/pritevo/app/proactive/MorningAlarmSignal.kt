package com.pritevo.app.proactive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pritevo.app.R
import com.pritevo.app.debuglog.DecisionLog

/**
 * The audible morning alarm. It is played by [MorningAlarmService], a
 * foreground service; when that service cannot be started, a notification on
 * a channel with the alarm sound is posted instead. [MorningAlarmActivity] is
 * the full-screen surface of the notification.
 */
object MorningAlarmSignal {

    /** The longest the signal sounds. */
    const val MAX_DURATION_MS = 240_000L

    /** Notification id of the signal; the stop intent uses it as request code too. */
    const val NOTIFICATION_ID = 7421

    /**
     * Carried by the service intent, the stop broadcast and the full-screen activity, so every
     * path knows which check it belongs to.
     */
    internal const val EXTRA_TRIGGER_ID = "trigger_id"

    // Separate channels: a channel's sound cannot be changed after creation, so
    // the silent service channel and the sounding fallback channel need their own IDs.
    private const val CH_SERVICE = "narea_morning_alarm"
    private const val CH_FALLBACK = "narea_morning_alarm_fallback"

    /**
     * Whether the ladder runs the signal for [step] at all. Pure function so
     * the wiring can be verified without an Android context.
     */
    fun shouldStart(step: MorningCheckEscalation.Step): Boolean =
        step == MorningCheckEscalation.Step.ALERT

    /** Whether a signal started at [startedAt] has run its course at [now]. */
    fun hasExpired(startedAt: Long, now: Long): Boolean =
        now - startedAt >= MAX_DURATION_MS

    /**
     * Start the signal. Returns whether the foreground service was started;
     * when it was not, the fallback notification with alarm sound is posted.
     */
    fun start(context: Context, triggerId: String): Boolean {
        // Every path below uses the application context, so the caller's own context is not kept
        // by the service intent, the log or the notification.
        val app = context.applicationContext
        val started = try {
            // Starting a foreground service can throw, for example when the platform refuses a
            // start from the background; any Exception here leads to the fallback notification.
            ContextCompat.startForegroundService(
                app,
                Intent(app, MorningAlarmService::class.java)
                    .putExtra(EXTRA_TRIGGER_ID, triggerId),
            )
            true
        } catch (e: Exception) {
            // Logging is guarded separately, so a failing log can never stop the fallback from
            // being posted.
            try {
                log(app, triggerId, "ochtendalarm: voorgrondservice niet gestart (${e.javaClass.simpleName}), terugval op melding met alarmgeluid")
            } catch (_: Throwable) {
            }
            false
        }
        if (started) {
            try {
                // "4 minutes" in the text matches MAX_DURATION_MS, 240_000 ms.
                log(app, triggerId, "ochtendalarm: geluid gestart, hoogstens 4 minuten")
            } catch (_: Throwable) {
            }
        } else {
            // The fallback swallows its own failures, so start still returns false when even the
            // notification could not be posted.
            postFallback(app, triggerId)
        }
        return started
    }

    /**
     * Stop whichever path is sounding and remove the notification.
     * Safe when nothing is running.
     */
    fun stop(context: Context) {
        val app = context.applicationContext
        try {
            // Each step is guarded on its own, so a failing stopService still cancels the
            // notification.
            app.stopService(Intent(app, MorningAlarmService::class.java))
        } catch (_: Throwable) {
        }
        try {
            NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)
        } catch (_: Throwable) {
        }
    }

    /**
     * The host stopped the alarm: stop it, mark the check answered when a
     * trigger is known, and log it.
     */
    fun hostStopped(context: Context, triggerId: String?) {
        val app = context.applicationContext
        // Stop first, so the sound ends even if the ledger or the log throws.
        stop(app)
        // Without a trigger id the alarm is only stopped and logged; nothing is marked answered.
        if (!triggerId.isNullOrBlank()) {
            try { MorningCheckLedger.onAnswered(app, triggerId) } catch (_: Throwable) {}
        }
        try {
            log(app, triggerId, "ochtendalarm: host stopte het geluid")
        } catch (_: Throwable) {
        }
    }

    internal fun log(context: Context, triggerId: String?, text: String) {
        DecisionLog.record(context, text)
        // The decision log always gets the line; the per-trigger journal only does when a trigger
        // id is present.
        if (!triggerId.isNullOrBlank()) DeliveryJournal.record(context, triggerId, text)
    }

    /** The alarm stream's default, falling back to the notification default. */
    internal fun alarmUri(context: Context): Uri =
        RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    /**
     * FLAG_UPDATE_CURRENT with a fixed request code keeps one stop intent, whose extras are
     * replaced by the latest trigger id.
     */
    private fun stopIntent(context: Context, triggerId: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID,
            Intent(context, MorningAlarmStopReceiver::class.java)
                .putExtra(EXTRA_TRIGGER_ID, triggerId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun screenIntent(context: Context, triggerId: String): PendingIntent =
        PendingIntent.getActivity(
            context,
            NOTIFICATION_ID + 1,
            Intent(context, MorningAlarmActivity::class.java)
                .putExtra(EXTRA_TRIGGER_ID, triggerId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun ensureChannel(context: Context, fallback: Boolean) {
        // Channels exist only from Android O; below that, the builder's priority and category
        // govern the alert.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            if (fallback) CH_FALLBACK else CH_SERVICE,
            context.getString(
                if (fallback) R.string.morning_alarm_fallback_channel_name
                else R.string.morning_alarm_channel_name,
            ),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.morning_alarm_channel_description)
            setBypassDnd(true)
            if (fallback) {
                // The fallback has no player of its own, so the channel has to
                // sound. `USAGE_ALARM` rides the alarm stream.
                setSound(
                    alarmUri(context),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                enableVibration(true)
            } else {
                // The service plays the sound itself, so its channel stays silent and the sound
                // does not play twice.
                setSound(null, null)
                enableVibration(false)
            }
        }
        // Called on every build; creating an existing channel ID again is allowed but does not
        // change its sound.
        nm.createNotificationChannel(channel)
    }

    /** The alarm notification; [fallback] selects the sounding channel used when the service cannot start. */
    internal fun buildNotification(
        context: Context,
        triggerId: String,
        fallback: Boolean,
    ): Notification {
        // On O and later the channel must exist before the notification is posted on it.
        ensureChannel(context, fallback)
        val stop = stopIntent(context, triggerId)
        val body = context.getString(R.string.morning_alarm_text)
        val builder = NotificationCompat.Builder(
            context,
            if (fallback) CH_FALLBACK else CH_SERVICE,
        )
            .setSmallIcon(R.drawable.ic_stat_narea)
            .setContentTitle(context.getString(R.string.morning_alarm_title))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(stop)
            .addAction(0, context.getString(R.string.morning_alarm_stop), stop)
            .setFullScreenIntent(screenIntent(context, triggerId), true)
            .setOnlyAlertOnce(true)
        if (fallback) {
            // The fallback removes itself once the signal's window has passed;
            // the service notification stays ongoing.
            builder.setAutoCancel(true).setTimeoutAfter(MAX_DURATION_MS)
        } else {
            builder.setOngoing(true)
        }
        val notification = builder.build()
        // FLAG_INSISTENT repeats the channel sound until the notification is cancelled, here at
        // the latest by the timeout after MAX_DURATION_MS.
        if (fallback) notification.flags = notification.flags or Notification.FLAG_INSISTENT
        return notification
    }

    internal fun postFallback(context: Context, triggerId: String) {
        // Any failure, for example when notifications are not allowed, is swallowed and nothing is
        // posted.
        try {
            NotificationManagerCompat.from(context)
                .notify(NOTIFICATION_ID, buildNotification(context, triggerId, fallback = true))
        } catch (_: Throwable) {
        }
    }
}
