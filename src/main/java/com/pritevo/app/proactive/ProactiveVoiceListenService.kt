package com.pritevo.app.proactive

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.reminder.Notifications
import com.pritevo.app.ui.ChatVisibility
import com.pritevo.app.voice.ChimePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service die de proactieve stem-lus start voor een of meer triggerkaarten
 * (zie [ProactiveVoiceAnswerFlow]) en zichzelf stopt zodra de sessie klaar is.
 */
class ProactiveVoiceListenService : Service() {
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    private var job: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Lets stopIfActive reach the running instance from outside.
        activeInstance = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The array extra wins over the single id, and a missing extra gives an empty list.
        val triggerIds = intent?.getStringArrayExtra(EXTRA_TRIGGER_IDS)?.toList()
            ?: intent?.getStringExtra(EXTRA_TRIGGER_ID)?.let { listOf(it) }
            ?: emptyList()
        // With no id there is nothing to ask. The service is stopped and is not restarted.
        val triggerId = triggerIds.firstOrNull() ?: run { stopSelf(); return START_NOT_STICKY }
        Notifications.ensureChannel(this)
        // startForeground kan vanuit de achtergrond geweigerd worden: loggen en stoppen
        // in plaats van crashen.
        val fgReady = runCatching {
            // After startForegroundService, startForeground has to be called in onStartCommand,
            // before any async work.
            startForeground(FGS_ID, Notifications.build(this, "Narea", "Narea heeft een vraag…"))
        }.onFailure { e ->
            Log.w("ProactiveVoiceListenService", "startForeground refused, deferring to next app open", e)
        }.isSuccess
        if (!fgReady) { stopSelf(); return START_NOT_STICKY }
        job = scope.launch {
            // Only the first id is looked up, and if it is missing the service stops. The full
            // list still goes to runSession.
            val trigger = NareaDatabase.get(applicationContext)
                .triggerCandidateDao()
                .get(triggerId)
                ?: run { stopSelf(); return@launch }

            fun speakAndListen() {
                scope.launch {
                    ProactiveVoiceAnswerFlow.runSession(applicationContext, triggerIds)
                    // The service ends only after the whole session has finished.
                    stopSelf()
                }
            }

            // Chat zichtbaar: direct spreken. Anders eerst een chime en na een korte pauze spreken.
            if (ChatVisibility.isVisible) {
                speakAndListen()
            } else {
                // The player is cleared on completion, so onDestroy only releases one that is
                // still playing.
                chimePlayer = ChimePlayer.play(applicationContext) {
                    chimePlayer = null
                    // The sleep runs on its own thread so the chime callback is not blocked. The
                    // session itself then runs on the Main scope.
                    Thread { Thread.sleep(2000L); speakAndListen() }.start()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        job?.cancel()
        scope.cancel()
        chimePlayer?.release()
        chimePlayer = null
        // The identity check stops a destroyed older instance from clearing a newer one.
        if (activeInstance === this) activeInstance = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TRIGGER_ID = "trigger_id"
        /** Meerdere trigger-ids die samen één gesprek worden. Wanneer aanwezig, heeft dit
         * voorrang op het enkele [EXTRA_TRIGGER_ID]. */
        const val EXTRA_TRIGGER_IDS = "trigger_ids"
        private const val FGS_ID = 4202

        @Volatile private var activeInstance: ProactiveVoiceListenService? = null

        /** Start deze service voor het gesprek over [triggerId]. */
        fun speakAndListen(context: Context, triggerId: String) =
            speakAndListen(context, listOf(triggerId))

        /** Start één spreek-en-luister-gesprek voor meerdere trigger-ids. No-op bij lege lijst. */
        fun speakAndListen(context: Context, triggerIds: List<String>) {
            if (triggerIds.isEmpty()) return
            val intent = Intent(context, ProactiveVoiceListenService::class.java)
                .putExtra(EXTRA_TRIGGER_IDS, triggerIds.toTypedArray())
            context.startForegroundService(intent)
        }

        /** Stop de service als die actief is. */
        fun stopIfActive() {
            activeInstance?.stopSelf()
            // The instance is cleared at once, so a second call does nothing even before onDestroy
            // runs.
            activeInstance = null
        }
    }

    private var chimePlayer: MediaPlayer? = null
}
