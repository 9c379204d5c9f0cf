package com.pritevo.app.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.HybridCompanionEngine
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.memory.BlockRefs
import com.pritevo.app.memory.ConversationBlockBuffer
import com.pritevo.app.memory.MemoryEmbedder
import com.pritevo.app.memory.MemoryExtractSync
import com.pritevo.app.memory.PopupMemory
import com.pritevo.app.proactive.CrisisEnd
import com.pritevo.app.proactive.CrisisFollowUps
import com.pritevo.app.proactive.CrisisKind
import com.pritevo.app.proactive.CrisisMode
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.CrisisSignal
import com.pritevo.app.proactive.CrisisStep
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.EnrollmentMemory
import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.voice.MicrophoneArbiter
import com.pritevo.app.voice.SingleOwnerArbiter
import com.pritevo.app.voicemessage.VoiceMessageCache
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    internal val ctx = getApplication<Application>()

    /** Plain string-resource lookup, formatting with [args] when any are given. */
    internal fun str(id: Int, vararg args: Any): String =
        if (args.isEmpty()) getApplication<Application>().getString(id)
        else getApplication<Application>().getString(id, *args)

    /** Whether the speaker was verified for this turn, or null if unknown. */
    @Volatile private var lastSpeakerVerified: Boolean? = null

    /** The raw score behind [lastSpeakerVerified]. */
    @Volatile private var lastSpeakerScore: Float? = null

    /** On-device text embedder, created lazily on first use. */
    internal val memoryEmbedder: MemoryEmbedder by lazy { MemoryEmbedder(ctx) }

    /** Turn text to embedding cache, so each turn's text is embedded only once. */
    private val turnEmbeddingCache = HashMap<String, FloatArray>()

    internal fun embeddingOfTurnText(text: String): FloatArray? {
        // A text whose embedding fails is not cached, so the next call for the same text tries to
        // embed it again.
        turnEmbeddingCache[text]?.let { return it }
        val vector = memoryEmbedder.embed(text) ?: return null
        turnEmbeddingCache[text] = vector
        return vector
    }

    internal val engine: HybridCompanionEngine = HybridCompanionEngine(ctx)
    internal val tts: CloudTtsManager = CloudTtsManager(ctx)
    internal val speech: HybridSpeechManager = HybridSpeechManager(ctx)
    private val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()

    // === memory pool: finished turns are collected into text blocks in the
    // conversation block buffer and synced for memory extraction in the background.

    /** Finished turns are kept in local blocks and extracted in the background. */
    private val conversationBlockBuffer = ConversationBlockBuffer(ctx)
    private val memoryExtractSync = MemoryExtractSync(ctx, embed = ::embeddingOfTurnText)
    private var memoryConversationRef = ""
    private val memoryBlockText = StringBuilder()

    /**
     * Record one finished turn in the open block and in the buffer; once the
     * open block reaches 6000 chars it is flushed and a new block begins.
     */
    private fun recordTurnForMemory(userText: String, assistantText: String) {
        memoryBlockText.append("Gebruiker: $userText\nNarea: $assistantText\n")
        // The whole open block so far is passed each turn, not only the newest turn, always under
        // the current ref.
        conversationBlockBuffer.append(memoryConversationRef, memoryBlockText.toString())
        // The length is checked after appending, so a sealed block can run past 6000 chars by up
        // to one turn.
        if (memoryBlockText.length >= 6000) flushMemoryBlock()
    }

    /** Seal the current block, start a new one and sync pending memory. */
    private fun flushMemoryBlock() {
        if (memoryBlockText.isNotEmpty()) {
            // The sealed text must be appended before the ref changes, or it would land under the
            // new block's ref.
            conversationBlockBuffer.append(memoryConversationRef, memoryBlockText.toString())
        }
        memoryConversationRef = UUID.randomUUID().toString()
        memoryBlockText.clear()
        syncPendingMemory()
    }

    /**
     * Move pending enrollment and popup captures into the block buffer, then sync
     * pending blocks for extraction, all in the background. Each step's failure
     * is ignored.
     */
    fun syncPendingMemory() {
        // Captured before launching, so a flush that changes the ref while this job is queued does
        // not change which ref this sync uses.
        val activeRef = memoryConversationRef
        viewModelScope.launch(Dispatchers.IO) {
            // Each step has its own runCatching, so a failing capture does not skip the later
            // steps or the sync.
            runCatching { EnrollmentMemory.takeBlock(ctx)?.let { conversationBlockBuffer.append(BlockRefs.enrollment(it), it) } }
            runCatching { PopupMemory.takeBlock(ctx)?.let { conversationBlockBuffer.append(BlockRefs.popup(it), it) } }
            runCatching { memoryExtractSync.syncPending(activeRef) }
        }
    }

    /** The current microphone claim, released when listening stops. */
    private var micClaim: SingleOwnerArbiter.Releasable? = null

    private fun claimMic() {
        // The callback stops recognition when the mic is taken from this owner.
        micClaim = MicrophoneArbiter.claim("CompanionViewModel") { speech.stop() }
    }

    private fun claimMicUnlessSpeaking(): Boolean {
        val claim = MicrophoneArbiter.claimUnlessSpeaking("CompanionViewModel") { speech.stop() }
        // When Narea is speaking, no claim is made and any existing micClaim is left as it is.
        return if (claim == null) {
            Log.i("CompanionVM", "mic not opened: Narea is still speaking")
            false
        } else {
            micClaim = claim
            true
        }
    }

    /** Follows the speech manager's listening state. */
    internal fun onSpeechListeningChanged(listening: Boolean) {
        setListening(listening)
        if (listening) {
            // A new utterance: speaker verification starts over.
            lastSpeakerVerified = null
            lastSpeakerScore = null
        }
        if (!listening) {
            // Cleared after release so a second stop event does not release the same claim twice.
            micClaim?.release()
            micClaim = null
        }
    }

    @Volatile internal var crisis: CrisisSession? = null
    private var crisisOngoingJob: Job? = null
    private var crisisWatch: Job? = null
    @Volatile internal var lastSpokenContainsQuestion = false

    /** No-speech timeout while in crisis mode; null outside crisis. */
    private fun crisisNoSpeechMs(): Long? = if (crisis != null) 20_000L else null

    /** Start crisis mode NOW, if it isn't running yet, and stamp it. */
    internal fun beginCrisis(kind: CrisisKind = CrisisKind.PANIC) {
        // A second trigger keeps the running session and its caseId.
        if (crisis != null) return
        val session = CrisisSession(
            caseId = UUID.randomUUID().toString().take(8),
            startedAtMs = System.currentTimeMillis(),
            kind = kind,
        )
        crisis = session
        crisisOngoingJob?.cancel()
        // The job compares by identity, so it stops once this session is cleared or replaced by
        // another one.
        crisisOngoingJob = CrisisSignal.scheduleOngoing(ctx, session) { crisis === session }
        engine.setConversationMode(true)
        runCatching { DecisionLog.record(ctx, CrisisMode.logStarted()) }
    }

    /** Leave crisis mode and write the wrap-up. No-op if not in crisis. */
    private fun endCrisis(how: CrisisEnd) {
        val session = crisis ?: return
        // Cleared first, so the ongoing job's check and any later crisis check see crisis mode as
        // over before the wrap-up runs.
        crisis = null
        crisisWatch?.cancel()
        crisisOngoingJob?.cancel()
        crisisOngoingJob = null
        // Conversation mode stays on while the conversation screen is shown.
        if (!showConversationScreen) engine.setConversationMode(false)
        val ctx2 = ctx
        viewModelScope.launch(Dispatchers.IO) {
            CrisisFollowUps.wrapUp(ctx2, session, how)
        }
    }

    /**
     * Every model reply passes through here. While not in crisis it can start
     * one; in crisis the reply is completed and noted on the session.
     */
    private fun noteCrisisReply(hostText: String, reply: CompanionReply): CompanionReply {
        if (crisis == null && CrisisMode.startsCrisis(hostText, reply.hostDistressed, reply.distressKind)) {
            beginCrisis()
            // The session did not exist when this text arrived, so the triggering text is handed
            // to it here.
            crisis?.noteHostText(
                hostText,
                runCatching { VoiceMessageCache.index(ctx) }.getOrDefault(emptyList()),
            )
        }
        // This runs for a crisis that just began as well as one already running.
        crisis?.noteDistressKind(reply.distressKind)
        val session = crisis ?: return reply
        // The line Narea speaks must always be a complete sentence.
        val text = CrisisMode.completeReply(reply.text, reply.crisisQuestion)
        session.noteReply(text, reply.crisisStep, reply.crisisQuestion)
        // The same reply object is returned when completion left the text unchanged; displayText
        // is completed only when text changed.
        if (text == reply.text) return reply
        return reply.copy(
            text = text,
            displayText = CrisisMode.completeReply(reply.displayText, reply.crisisQuestion),
        )
    }

    /**
     * Reopen the mic for the host's next answer while in crisis, then arm the
     * crisis watch.
     */
    private fun reopenCrisisMic() {
        if (crisis == null) return
        if (showConversationScreen) {
            // Listening is restarted also when the state says LISTENING but the recorder is not
            // running.
            if (conversationState != ConversationState.LISTENING || !speech.isRecording()) {
                conversationState = ConversationState.LISTENING
                startConversationListening()
            }
        } else if (!speech.isRecording()) {
            startListening()
        }
        // The watch is re-armed every time the mic is reopened for an answer.
        armCrisisWatch()
    }

    private fun handleCrisisTurn(text: String): Boolean {
        val session = crisis ?: return false
        // The host spoke, so the pending watch for this turn is no longer needed.
        crisisWatch?.cancel()

        val now = System.currentTimeMillis()
        val index = runCatching { VoiceMessageCache.index(ctx) }.getOrDefault(emptyList())
        val action = session.onHostTurn(text, now, index)
        // False hands the turn back to the model path, and no user message is recorded here.
        if (action == CrisisStep.AskModel) return false

        // The host answered, so a reply is allowed.
        setResponseAllowed(true)
        messages.add(ChatMessage(fromUser = true, text = text))
        saveMessages()

        applyCrisisStep(action)
        return true
    }

    private fun applyCrisisStep(action: CrisisStep) {
        when (action) {
            CrisisStep.AskModel, CrisisStep.Listen -> reopenCrisisMic()
            is CrisisStep.Say -> speakCrisisLine(action.text)
            is CrisisStep.Close -> {
                // Capture before the session is cleared.
                val sessionForFollowUp = crisis
                // endCrisis clears crisis, which is why the session was read into a local first.
                endCrisis(action.how)
                // The follow-up depends on how the crisis ended.
                viewModelScope.launch {
                    crisisCloseFollowUp(
                        sessionForFollowUp, this@CompanionViewModel, action
                    )
                }
            }
            CrisisStep.AlertFamily -> startCrisisFamilyAlert()
        }
    }

    /**
     * Speak one crisis line in the host's language and record it as a chat
     * message. Speaking runs in the background.
     */
    private fun speakCrisisLine(line: String) {
        // The session records the line before language conversion, while the chat and TTS get the
        // converted text.
        crisis?.noteSpokenLine(line)
        val spoken = CrisisMode.inHostLanguage(line)
        // Record the spoken line so the next turn can see what Narea said.
        messages.add(ChatMessage(fromUser = false, text = spoken))
        saveMessages()
        // Remember whether this line asks a question.
        lastSpokenContainsQuestion = SpokenQuestion.containsQuestion(spoken)
        // In conversation mode the screen is moved to SPEAKING before TTS starts.
        if (showConversationScreen) {
            setResponseAllowed(true)
            conversationState = ConversationState.SPEAKING
        }
        viewModelScope.launch { tts.speak(spoken) }
    }
}
