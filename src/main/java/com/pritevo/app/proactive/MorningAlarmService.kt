/*
 * Plays the morning alarm as a foreground service. onStartCommand first promotes the service with
 * a notification from MorningAlarmSignal. If that throws, it logs the failure, posts a fallback
 * notification and stops. Otherwise play raises the volume if needed, requests transient audio
 * focus and starts a looping MediaPlayer. It tries the alarm URI first and falls back to a bundled
 * chime. A main-thread handler stops the service after 240,000 ms. onDestroy undoes play's effects
 * through the shared fields: it releases the player, abandons the stored focus request and
 * restores the volume only when raised is true.
 */
package com.pritevo.app.proactive

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import com.pritevo.app.R
import com.pritevo.app.voice.SpeechStreams
import com.pritevo.app.voice.SpeechVolume

/**
 * De hoorbare ochtendwekker: speelt als voorgrondservice het alarmgeluid in
 * een lus en stopt vanzelf na vier minuten.
 *
 * Lukt de voorgrondstart niet, dan valt hij terug op een melding met
 * alarmgeluid.
 */
class MorningAlarmService : Service() {
    /**
     * This holds at most one looping player. releasePlayer clears it before any new start and
     * during teardown.
     */
    private var player: MediaPlayer? = null
    /**
     * This keeps the exact request object, because abandonAudioFocusRequest needs the same
     * instance that was requested.
     */
    private var focus: android.media.AudioFocusRequest? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This records whether ensureAudible reported a change, so that onDestroy only restores the
     * volume when one was made.
     */
    private var raised = false

    // Stopt de wekker vanzelf na een vaste tijd.
    private val autoStop = Runnable { stopSelf() }

    /**
     * The service cannot be bound; it is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra becomes an empty string, so the notification and the log always receive
        // a non-null id.
        val triggerId = intent?.getStringExtra("trigger_id").orEmpty()
        // runCatching turns any exception from the promotion into a failed Result instead of
        // crashing, which the next branch checks.
        val promotedToForeground = runCatching {
            ServiceCompat.startForeground(
                this, 7421,
                MorningAlarmSignal.buildNotification(
                    this, triggerId, false,
                ),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media-playback service type is only passed from Android Q onwards; older
                    // versions get 0.
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                } else {
                    0
                },
            )
        }
        if (promotedToForeground.isFailure) {
            // Lukt de voorgrondstart niet, dan neemt een melding met
            // alarmgeluid het over.
            runCatching {
                MorningAlarmSignal.log(
                    this, triggerId,
                    "ochtendalarm: startForeground mislukt, terugval op melding met alarmgeluid",
                )
            }
            // stopSelf is called here so the service does not linger without a foreground
            // notification.
            MorningAlarmSignal.postFallback(this, triggerId)
            stopSelf()
            return START_NOT_STICKY
        }

        play()
        handler.removeCallbacks(autoStop)
        // Removing the callback first means a repeated start restarts the full 4-minute window
        // instead of stacking two stop timers.
        handler.postDelayed(autoStop, 4 * 60 * 1000L)
        // START_NOT_STICKY means the system will not recreate the alarm if it kills the process.
        return START_NOT_STICKY
    }

    private fun play() {
        // Releasing first prevents a second start from leaving an earlier player looping with no
        // reference to it.
        releasePlayer()

        val usage = SpeechStreams.usageFor(true)

        // Zet het volume zo nodig hoorbaar; onDestroy zet het terug.
        raised = runCatching { SpeechVolume.ensureAudible(this, true) }
            .getOrDefault(false) || raised

        // Vraagt tijdelijke audiofocus aan.
        runCatching {
            val mgr = getSystemService(AUDIO_SERVICE) as? AudioManager
            // AudioFocusRequest only exists from API O. On older versions no focus is requested,
            // and focus stays null.
            if (mgr != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = android.media.AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
                    .setAudioAttributes(
                        AudioAttributes.Builder().setUsage(usage).build(),
                    )
                    .build()
                focus = request
                mgr.requestAudioFocus(request)
            }
        }

        val attributes = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Eerst het alarmgeluid, anders het eigen herinneringsgeluid; lukt
        // ook dat niet, dan blijft het stil.
        var firstAttempt: MediaPlayer? = null
        player = runCatching {
            MediaPlayer().also { firstAttempt = it }.apply {
                setAudioAttributes(attributes)
                // A null URI throws at !!, and runCatching sends that case to the bundled chime as
                // well.
                setDataSource(this@MorningAlarmService, MorningAlarmSignal.alarmUri(this@MorningAlarmService)!!)
                isLooping = true
                prepare()
                start()
            }
        }.getOrElse {
            runCatching { firstAttempt?.release() }
            runCatching {
                // use closes the resource descriptor once the block returns, after prepare and
                // start have run.
                resources.openRawResourceFd(R.raw.reminder_chime).use { resFd ->
                    MediaPlayer().apply {
                        setAudioAttributes(attributes)
                        setDataSource(
                            resFd.fileDescriptor, resFd.startOffset, resFd.length,
                        )
                        isLooping = true
                        prepare()
                        start()
                    }
                }
            }.getOrNull()
        }
    }

    private fun releasePlayer() {
        // Stop and release are wrapped separately, so release still runs if stop throws.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
    }

    override fun onDestroy() {
        // The timer is cancelled first, so a stop posted earlier cannot fire against a destroyed
        // service.
        handler.removeCallbacks(autoStop)
        releasePlayer()
        runCatching {
            val request = focus
            if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mgr = getSystemService(AUDIO_SERVICE) as? AudioManager
                mgr?.abandonAudioFocusRequest(request)
            }
            focus = null
        }
        // Restoring depends on raised, so a volume this service never changed is left alone.
        if (raised) runCatching { SpeechVolume.restore(this, true) }
        super.onDestroy()
    }
}
