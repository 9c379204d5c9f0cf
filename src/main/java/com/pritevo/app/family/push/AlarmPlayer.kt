/*
 * Plays an alarm sound and a vibration pattern, and stops them again. The object holds one shared
 * MediaPlayer. play first stops any earlier player. A Handler on the main thread calls stop after
 * a fixed delay. stop clears that pending timeout and releases the player. silenceSos also cancels
 * the notification whose id is the hash of the request id.
 */
package com.pritevo.app.family.push

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationManagerCompat

internal object AlarmPlayer {
    private const val MAX_MS = 15_000L

    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private val autoStop = Runnable { stop() }

    fun play(context: Context) {
        // Releases any earlier player, so at most one alarm sound plays at a time.
        stop()
        try {
            val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val mp = MediaPlayer()
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(context, uri)
            mp.isLooping = false
            mp.prepare()
            mp.start()
            // The sound ends by itself after MAX_MS (15 s), unless stop runs first and removes
            // this callback.
            handler.postDelayed(autoStop, MAX_MS)
        } catch (_: Throwable) {
            // Releases a half-built player, so player is null again after a failed setup.
            stop()
            // Lawaai is best-effort.
        }

        // Eenvoudig waarschuwings-patroon.
        try {
            val vib = context.getSystemService(Vibrator::class.java)
            if (vib != null) {
                // Vibration starts at once, then gives three 500 ms pulses with 200 ms pauses; -1
                // means no repeat. It runs even when the sound failed.
                val pattern = longArrayOf(0, 500, 200, 500, 200, 500)
                val effect = VibrationEffect.createWaveform(pattern, -1)
                vib.vibrate(effect)
            }
        } catch (_: Throwable) {
        }
    }

    /** Stopt het alarmgeluid en verwijdert de melding voor deze aanvraag. */
    fun silenceSos(context: Context, requestId: String) {
        stop()
        // Alleen de melding met deze id.
        runCatching {
            NotificationManagerCompat.from(context).cancel(requestId.hashCode())
        }
    }

    fun stop() {
        handler.removeCallbacks(autoStop)
        // stop and release are wrapped separately, so a player that never started is still
        // released.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
    }
}
