package com.pritevo.app.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.companion.HybridCompanionEngine
import com.pritevo.app.data.Profile
import com.pritevo.app.memory.MemoryQuestion
import com.pritevo.app.proactive.CrisisEnd
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.ProactiveOverlayActivity
import com.pritevo.app.proactive.ProactiveVoiceListenService
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.ConversationVoiceGate
import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.voice.TtsArbiter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx: Application = application
    private lateinit var engine: HybridCompanionEngine
    private lateinit var speech: HybridSpeechManager
    private lateinit var tts: CloudTtsManager

    private val memoryBlockText = StringBuilder()
    private var pendingMemoryQuestion: MemoryQuestion? = null

    @Volatile private var crisis: CrisisSession? = null
    @Volatile private var lastSpeakerScore: Float? = null
    @Volatile private var lastSpeakerVerified: Boolean? = null
    @Volatile private var lastSpokenContainsQuestion = false
    @Volatile private var conversationTurnUnconfirmedUrgent = false

    private var conversationTranscript: String = ""
    private var conversationSilenceJob: Job? = null
    private var conversationSilentListens = 0
    private var conversationRejectedInARow = 0

    private companion object

    fun openConversationScreen(speakIntro: Boolean) {
        ProactiveVoiceListenService.stopIfActive()
        ProactiveOverlayActivity.finishIfShowing()
        showConversationScreen = true
        engine.setConversationMode(true)
        conversationSilentListens = 0
        conversationRejectedInARow = 0
        if (!speakIntro) {
            conversationState = ConversationState.SPEAKING
            return
        }
        val s = Profile.name(ctx)
        // A blank profile name gives no suffix; otherwise the suffix is ", name".
        val name = if (s.isBlank()) "" else ", $s"
        conversationState = ConversationState.SPEAKING
        // The long intro is only used for the first few conversations.
        val intro = if (Profile.conversationIntroCount(ctx) < 3) {
            // Counted only when the full intro is used, so counts 0, 1 and 2 get it and later
            // conversations get the short one.
            Profile.incrementConversationIntroCount(ctx)
            str(R.string.companion_conversation_intro_full, name)
        } else {
            str(R.string.companion_conversation_intro_short, name)
        }
        viewModelScope.launch {
            // If fetching a memory question fails, the plain intro is spoken.
            val question = runCatching { memoryQuestionForNewConversation() }.getOrNull()
            if (question == null) {
                tts.speak(intro)
            } else {
                // The question is added to the saved history before it is spoken.
                messages.add(ChatMessage(false, question))
                saveMessages()
                tts.speak("$intro $question")
            }
        }
    }

    fun closeConversationScreen(closingMessage: String? = null) {
        if (crisis != null) {
            endCrisis(CrisisEnd.INTERRUPTED)
        }
        speech.stop()
        tts.stop()
        conversationSilenceJob?.cancel()
        // A partial memory block is flushed before the pending question is cleared.
        if (memoryBlockText.isNotEmpty()) {
            flushMemoryBlock()
        }
        pendingMemoryQuestion = null
        showConversationScreen = false
        conversationState = ConversationState.IDLE
        engine.setConversationMode(false)
        // During an interview the screen closes without a closing greeting.
        if (interviewStep != null) return
        val name = Profile.name(ctx).takeIf { it.isNotBlank() }
        val greeting = closingMessage
            ?: if (name != null) {
                str(R.string.companion_conversation_closing_named, name)
            } else {
                str(R.string.companion_conversation_closing)
            }
        addAndSpeak(greeting)
        lastSpokenContainsQuestion = false
    }

    fun startConversationListening() {
        if (!showConversationScreen) return
        tts.stop()
        conversationState = ConversationState.LISTENING
        conversationTranscript = ""
        conversationSilenceJob?.cancel()
        // Set by the mic level watcher when any level above zero is seen; the silence timer reads
        // it after 10 s.
        var conversationHeardVoice = false
        val micLevelWatcher = viewModelScope.launch {
            snapshotFlow { micLevel }.collect { level ->
                if (level > 0f) conversationHeardVoice = true
            }
        }
        claimMic()
        // The callback returns early when the transcript is only the app's own speech echoed back.
        speech.startListening(1800L, noSpeechMs = crisisNoSpeechMs()) { transcript ->
            val heard = TtsArbiter.withoutSelfEcho(transcript) ?: return@startListening
            // Speech from a voice other than the user's is not answered.
            if (heard.isNotBlank() && ConversationVoiceGate.rejects(lastSpeakerVerified, lastSpeakerScore, heard)) {
                // A rejected sentence is ignored once the state has left LISTENING, so a late
                // callback cannot reopen listening.
                if (conversationState != ConversationState.LISTENING) return@startListening
                Log.i("CompanionVM", "gespreksscherm: zin niet beantwoord, andere stem (score=$lastSpeakerScore)")
                conversationSilenceJob?.cancel()
                micLevelWatcher.cancel()
                // Consecutive rejections are counted; once ConversationVoiceGate decides the
                // streak is long enough, the screen closes with the silence message.
                conversationRejectedInARow++
                if (ConversationVoiceGate.closesAfter(conversationRejectedInARow)) {
                    conversationRejectedInARow = 0
                    closeConversationScreen(str(R.string.companion_conversation_silence_close))
                } else {
                    conversationState = ConversationState.SPEAKING
                    // Listening restarts from a new coroutine rather than from inside the speech
                    // callback.
                    viewModelScope.launch {
                        startConversationListening()
                    }
                }
                return@startListening
            }
            if (heard.isNotBlank()) {
                // Any accepted sentence breaks the rejection streak.
                conversationRejectedInARow = 0
                conversationTranscript = heard
                conversationTurnUnconfirmedUrgent = ConversationVoiceGate.unconfirmedUrgent(lastSpeakerVerified, heard)
                conversationSilentListens = 0
                conversationSilenceJob?.cancel()
                micLevelWatcher.cancel()
                // The transcript is sent only while still LISTENING, so one arriving after the
                // state moved on is dropped.
                if (conversationState == ConversationState.LISTENING) {
                    conversationSend(heard)
                }
            }
        }
        // No silence timeout while a crisis session is running.
        conversationSilenceJob = if (crisis == null) {
            viewModelScope.launch {
                // After 10 s with no mic level above zero, listening is force-stopped.
                delay(10_000L)
                if (!conversationHeardVoice && conversationState == ConversationState.LISTENING) {
                    micLevelWatcher.cancel()
                    forceStopConversationListening()
                }
            }
        } else {
            null
        }
    }

    fun forceStopConversationListening() {
        if (conversationState != ConversationState.LISTENING) return
        speech.stop()
        conversationSilenceJob?.cancel()
        conversationSilentListens = 0
        // Whatever transcript was captured is still sent; an empty one just returns to IDLE.
        val heard = conversationTranscript.trim()
        if (heard.isEmpty()) {
            conversationState = ConversationState.IDLE
            return
        }
        conversationSend(heard)
    }
}
