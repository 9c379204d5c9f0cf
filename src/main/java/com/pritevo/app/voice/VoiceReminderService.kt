package com.pritevo.app.voice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.pritevo.app.debuglog.ConversationLog
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.reminder.Notifications
import com.pritevo.app.ui.ChatVisibility

import kotlinx.coroutines.runBlocking

/**
 * Foreground service that plays a reminder out loud.
 *
 *  - **Skip chime**                      → speak immediately.
 *  - **Alarm**                           → chime 2× first, then speak.
 *  - **Chat open** (popup visible)       → speak immediately, no chime.
 *  - **Chat closed**                     → short chime first, then speak.
 *
 * The service runs in the foreground for the duration of speech so the OS won't
 * kill it mid-utterance. The TTS completion callback stops the service.
 */
class VoiceReminderService : Service() {

    companion object {
        private const val FGS_ID = 4201
        /**
         * Pause between the end of the reminder chime and the start of speech, so
         * the user hears the bell, a beat of silence, then the text — instead of the
         * voice cutting in on top of the chime.
         */
        private const val CHIME_TO_SPEECH_GAP_MS = 2_000L

        /**
         * Written in onCreate and onDestroy, but also read and cleared by stopIfActive, which the
         * TtsArbiter callback can run from a speech worker thread.
         */
        @Volatile private var activeInstance: VoiceReminderService? = null

        /**
         * Extra: if true, play the chime twice regardless of chat visibility,
         * then speak.
         */
        const val EXTRA_IS_ALARM = "isAlarm"

        /**
         * Extra: if true, skip the chime and speak immediately. Used when the
         * caller already played its own sound.
         */
        const val EXTRA_SKIP_CHIME = "skipChime"

        /** Extra: route TTS + chime through the alarm stream. */
        const val EXTRA_ALARM_AUDIO = "alarmAudio"

        /** Stops a voice reminder service in-process. */
        fun stopIfActive() {
            // This tears down the player, TTS and service directly. The reference is cleared
            // afterwards whether or not an instance was active.
            activeInstance?.let { svc ->
                svc.player?.release()
                svc.tts?.shutdown()
                svc.stopSelf()
            }
            activeInstance = null
        }

        fun speak(
            context: Context,
            text: String,
            isAlarm: Boolean = false,
            skipChime: Boolean = false,
            alarmAudio: Boolean = false,
        ) {
            val intent = Intent(context, VoiceReminderService::class.java)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_IS_ALARM, isAlarm)
                .putExtra(EXTRA_SKIP_CHIME, skipChime)
                .putExtra(EXTRA_ALARM_AUDIO, alarmAudio)
            // A service started this way must call startForeground soon after. onStartCommand does
            // that before any audio work.
            context.startForegroundService(intent)
        }

        const val EXTRA_TEXT = "text"
    }

    private var player: MediaPlayer? = null
    internal var tts: TextToSpeechManager? = null
    /** Route through alarm stream for clock/calendar alarms. */
    private var alarmAudio: Boolean = false
    private var focusRequest: AudioFocusRequest? = null

    private fun usage(): Int = SpeechStreams.usageFor(alarmAudio)

    /**
     * Focus changes are ignored. The same listener instance must be passed to abandonAudioFocus on
     * the legacy path.
     */
    private val legacyFocusListener = AudioManager.OnAudioFocusChangeListener { /* no-op */ }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        activeInstance = this
    }

    /**
     * Request transient audio focus so we can speak over the user's music.
     */
    private fun requestAudioFocus() {
        runCatching {
            val audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(usage())
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .build()
                this@VoiceReminderService.focusRequest = focusRequest
                audioManager.requestAudioFocus(focusRequest)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    legacyFocusListener,
                    if (alarmAudio) AudioManager.STREAM_ALARM else AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
        }.onFailure { err -> Log.w("VoiceReminderService", "audio focus request failed", err) }
    }

    private fun abandonAudioFocus() {
        runCatching {
            val audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
            val focusRequest = focusRequest
            // On API 26+ with no stored request, this falls through to the legacy abandon call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                this@VoiceReminderService.focusRequest = null
                audioManager.abandonAudioFocusRequest(focusRequest)
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(legacyFocusListener)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no text extra, or a null intent, a generic reminder sentence picked through
        // HostLanguage is spoken instead.
        val text = intent?.getStringExtra(EXTRA_TEXT)
            ?: HostLanguage.pick(
                "Je hebt een herinnering.",
                "You have a reminder.",
            )
        val isAlarm = intent?.getBooleanExtra(EXTRA_IS_ALARM, false) ?: false
        val skipChime = intent?.getBooleanExtra(EXTRA_SKIP_CHIME, false) ?: false
        // This must be set before requestAudioFocus and the TextToSpeechManager below, since both
        // read usage(), which depends on it.
        alarmAudio = intent?.getBooleanExtra(EXTRA_ALARM_AUDIO, false) ?: false

        // The channel has to exist before the foreground notification is posted.
        Notifications.ensureChannel(this)
        startForeground(
            FGS_ID,
            Notifications.build(this, "Narea", text),
        )

        // Request audio focus to duck user's music while we speak.
        requestAudioFocus()

        // The completion callback stops the service, and onDestroy then shuts this manager down.
        tts?.shutdown()
        tts = TextToSpeechManager(
            this,
            streamUsage = usage(),
            onDone = { stopSelf(startId) },
        )

        // Branch order sets priority. skipChime beats isAlarm, which beats chat visibility.
        when {
            // Caller already played its own sound — go straight to TTS.
            skipChime -> speakWhenReady(text)

            // Clock/calendar alarm: always play the reminder tone twice, then speak.
            isAlarm -> playAlarmLoop(times = 2) { speakWhenReady(text) }

            // Chat is open — the user is present: speak straight away, no bell.
            ChatVisibility.isVisible -> speakWhenReady(text)

            // Chat closed — short chime, then a beat of silence, then speak.
            else -> playChime {
                // The gap sleeps on its own thread, so the chime completion callback's thread is
                // not held for two seconds.
                Thread {
                    Thread.sleep(CHIME_TO_SPEECH_GAP_MS)
                    speakWhenReady(text)
                }.apply { start() }
            }
        }
        // After a kill the service is not restarted, so the fallback sentence is never spoken for
        // a lost intent.
        return START_NOT_STICKY
    }

    /**
     * Wait up to 3 s for the TTS engine to be ready, then speak [text].
     */
    private fun speakWhenReady(text: String) {
        // After 3 s (30 polls of 100 ms) speech proceeds even if the engine never reported ready.
        Thread {
            var waited = 0
            while (tts?.isReady != true && waited < 3_000) {
                Thread.sleep(100)
                waited += 100
            }
            // If the arbiter invokes this callback, the whole service is torn down through
            // stopIfActive.
            val engine = tts
            val ttsClaim = TtsArbiter.claim("VoiceReminderService") {
                if (tts === engine) stopIfActive()
            }
            TtsArbiter.markSpeaking(text)
            // Journal and log failures are swallowed so they cannot block the speech itself.
            runCatching { SpokenLineJournal.record(applicationContext, text) }
            runCatching { ConversationLog.record(applicationContext, "popup", "narea", text) }
            SpeechVolume.ensureAudible(applicationContext, alarmAudio)
            // The finally block restores volume and frees the arbiter claim even when speak
            // throws.
            try {
                runBlocking { tts?.speak(text) }
            } finally {
                SpeechVolume.restore(applicationContext, alarmAudio)
                TtsArbiter.markSpoken()
                ttsClaim.release()
            }
        }.start()
    }

    /** Play the reminder chime once, then call [onFinished]. */
    private fun playChime(onFinished: () -> Unit) {
        // Volume is raised before the chime so the bell is audible. It is restored after speech or
        // in onDestroy.
        SpeechVolume.ensureAudible(applicationContext, alarmAudio)
        player = ChimePlayer.play(this, usage()) {
            player = null
            onFinished()
        }
    }

    /** Play the alarm chime [times] times in sequence, then call [onFinished]. */
    private fun playAlarmLoop(times: Int, onFinished: () -> Unit) {
        SpeechVolume.ensureAudible(applicationContext, alarmAudio)
        var remaining = times
        fun playNext() {
            // With times = 2 this plays, plays again, then calls onFinished. A value of 0 or less
            // finishes at once with no chime.
            if (remaining <= 0) { onFinished(); return }
            remaining--
            player = ChimePlayer.play(this, usage()) {
                player = null
                // Small gap between repetitions.
                Thread.sleep(400)
                playNext()
            }
        }
        playNext()
    }

    override fun onDestroy() {
        // The reference is cleared only if it still points here, so a newer instance is not lost.
        if (activeInstance === this) activeInstance = null
        tts?.shutdown()
        tts = null
        player?.release()
        player = null
        // Volume is also restored here in case teardown happens before the speech thread's finally
        // runs.
        SpeechVolume.restore(applicationContext, alarmAudio)
        abandonAudioFocus()
        super.onDestroy()
    }
}
