/*
 * Requests and returns transient audio focus for spoken output. It uses the request-object API
 * from API 26 onward and the listener-based API before that. request stores the focus request so
 * abandon can hand the same object back, so abandon depends on an earlier request on the same
 * instance.
 */
package com.pritevo.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

/**
 * Tijdelijke audiofocus voor spreken. Fouten worden gelogd en niet doorgegeven.
 */
class SpeechAudioFocus(
    context: Context,
    private val usage: Int = SpeechStreams.usageFor(false),
) {
    // ApplicationContext: de focus moet de activity overleven.
    private val appContext = context.applicationContext
    /**
     * Set by request on API 26 and later and cleared by abandon. Only the latest request is kept.
     */
    private var request: AudioFocusRequest? = null

    private fun manager(): AudioManager? =
        appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /** Vraagt tijdelijke audiofocus aan voor spraak. */
    fun request() {
        runCatching {
            // runCatching is inline, so this return leaves request() entirely when no AudioManager
            // is available.
            val am = manager() ?: return
            val granted = if (Build.VERSION.SDK_INT >= 26) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                // Transient gain asks other apps to pause briefly rather than give up focus for
                // good.
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .build()
                // Kept so abandon can pass the identical request object back to the AudioManager.
                request = req
                am.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(
                    legacyListener,
                    if (usage == AudioAttributes.USAGE_ALARM) {
                        AudioManager.STREAM_ALARM     // op pre-O mapt de usage naar deze stream
                    } else {
                        // Every usage other than alarm falls back to the music stream.
                        AudioManager.STREAM_MUSIC
                    },
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
        }.onFailure { Log.w(TAG, "audiofocus aanvragen mislukt", it) }
    }

    /** Geeft de audiofocus terug. */
    fun abandon() {
        runCatching {
            val am = manager() ?: return
            val req = request
            if (Build.VERSION.SDK_INT >= 26 && req != null) {
                // Cleared first, so the stored request is handed back only once.
                request = null
                am.abandonAudioFocusRequest(req)
            } else {
                // Reached before API 26, and also on newer versions when no request is stored.
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(legacyListener)
            }
        }.onFailure { Log.w(TAG, "audiofocus teruggeven mislukt", it) }
    }

    /** Listener voor de pre-O focus-API; focuswijzigingen worden genegeerd. */
    private val legacyListener = AudioManager.OnAudioFocusChangeListener { }

    private companion object {
        const val TAG = "SpeechAudioFocus"
    }
}
