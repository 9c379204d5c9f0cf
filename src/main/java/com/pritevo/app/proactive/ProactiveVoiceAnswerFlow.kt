package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.ui.VoiceFlowStatus
import com.pritevo.app.voice.VoiceprintEncoder
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ProactiveVoiceAnswerFlow {
    private const val TAG = "ProactiveVoiceAnswerFlow"

    private val STATUS_SPEAKING = VoiceFlowStatus.SPEAKING
    internal val STATUS_LISTENING = VoiceFlowStatus.LISTENING
    private val STATUS_THINKING = VoiceFlowStatus.THINKING

    /**
     * Slot-afsluitregel.
     */
    const val CLOSING_LINE: String = "Dat was het, dank je wel. Fijne dag verder."

    private val mutex = Mutex()

    private var afterSpeech: List<suspend () -> Unit>? = null
    private var alertCancel: (suspend () -> Boolean)? = null
    private var closeAfterChoice = false

    @Volatile
    private var crisis: CrisisSession? = null
    private var crisisOngoingJob: Job? = null
    private var distressHeard = false

    @Volatile
    private var listenBudget: PopupListenBudget? = null

    @Volatile
    internal var micSilencedThisSession = false
    private var recordingPlayer: (suspend (File) -> Unit)? = null
    private var sessionTranscript: SessionTranscript? = null

    // Lazily created, shared across sessions (double-checked locking).
    @Volatile
    private var voiceprintEncoder: VoiceprintEncoder? = null

    private val unconfirmedDedupe = UnconfirmedUrgent.Dedupe()

    @Throws(FileNotFoundException::class)
    private fun voiceprintEncoder(context: Context): VoiceprintEncoder {
        voiceprintEncoder?.let { return it }
        // Without the lock, the null check passes for both of two racing callers. Rechecking under
        // the lock means only one encoder is built, and the application context keeps it from
        // holding an Activity. If the constructor throws, the field stays null and the next call
        // tries again.
        return synchronized(this) {
            voiceprintEncoder
                ?: VoiceprintEncoder(context.applicationContext).also { voiceprintEncoder = it }
        }
    }

    /**
     * Mutex is not reentrant, so calling withTurnLock again inside block suspends forever.
     */
    suspend fun <T> withTurnLock(block: suspend () -> T): T =
        mutex.withLock { block() }

    /**
     * The answer may change right after it is read. It cannot reserve the turn.
     */
    fun isBusy(): Boolean = mutex.isLocked

    /**
     * Trigger-ids van de lopende sessie.
     */
    private var sessionTriggerIds: List<String> = emptyList()

    suspend fun run(
        context: Context,
        triggerId: String,
        onStatusChanged: (VoiceFlowStatus) -> Unit = {},
    ) {
        runSession(context, listOf(triggerId), onStatusChanged)
    }

}
