package com.pritevo.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.companion.CompanionTurn
import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.proactive.ConversationClosers
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.RestProposalMemory
import com.pritevo.app.proactive.TurnGate
import com.pritevo.app.voice.ConversationVoiceGate
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    /** Held microphone recording; [handedOver] marks that it has been passed on. */
    private class RecordingHold {
        @Volatile
        var handedOver = false
    }

    val messages = mutableStateListOf<ChatMessage>()

    @Volatile
    internal var crisis: CrisisSession? = null
    internal val generationId = AtomicInteger()

    @Volatile
    private var conversationTurnUnconfirmedUrgent = false

    private var lastUserTurnText: String? = null
    private var pendingMemoryContext: Deferred<MemoryContext>? = null

    private val bargeInEpoch = BargeInEpoch()

    /**
     * Sends a typed turn. Crisis turns, pending memory questions, closing phrases and
     * identity questions are handled first; otherwise the reply is streamed, recorded
     * and spoken.
     */
    private fun conversationSend(text: String) {
        // Each send bumps the counter, so any reply still streaming for an earlier turn sees a
        // different value and counts as stale.
        val myGen = generationId.incrementAndGet()
        setResponseAllowed(false)
        val trimmed = normalizeNareaSpelling(text.trim())
        // Blank input still closes out this generation, so the response state is not left
        // disallowed.
        if (trimmed.isEmpty()) { finishResponse(myGen); return }

        TurnGate.noteHostTurn()

        // A crisis turn is handled before anything else.
        if (handleCrisisTurn(trimmed)) return

        // A pending memory question takes this turn as its answer.
        if (answerPendingMemoryQuestion(trimmed)) {
            messages += ChatMessage(true, trimmed)
            saveMessages()
            setResponseAllowed(true)
            setConversationState(ConversationState.SPEAKING)
            return
        }

        if (crisis == null && ConversationClosers.closes(
                getApplication<Application>(),
                trimmed,
                RestProposalMemory.pending() != null,
            )
        ) {
            closeConversationScreen(str(R.string.companion_conversation_stopped))
            return
        }

        identityAnswerFor(trimmed)?.let { direct ->
            setConversationState(ConversationState.SPEAKING)
            messages += ChatMessage(true, trimmed)
            messages += ChatMessage(false, direct)
            saveMessages()
            viewModelScope.launch { speakPipelined(direct) }
            return
        }

        viewModelScope.launch(Dispatchers.Main) { setConversationState(ConversationState.THINKING) }
        messages += ChatMessage(true, trimmed)

        viewModelScope.launch {
            // Embed the turn and recall past turns, then rephrase it in the background.
            val turnVector = withContext(Dispatchers.Default) { embedTurn(this@CompanionViewModel, trimmed) }
            val recalled = withContext(Dispatchers.Default) { loadTurns(this@CompanionViewModel, trimmed, turnVector) }
            val rephraseJob = launch { rephraseTurn(this@CompanionViewModel, trimmed) }
            try {
                lastUserTurnText = trimmed
                // Started on viewModelScope rather than this coroutine, so cancelling or leaving
                // this turn does not cancel the memory load.
                pendingMemoryContext = viewModelScope.async(Dispatchers.IO) { loadMemoryContext(this@CompanionViewModel, trimmed) }
                val turn = CompanionTurn(
                    userText = trimmed,
                    turns = recalled,
                    crisis = crisis?.toRequestPayload(System.currentTimeMillis()),
                )
                // The reply goes stale once a newer turn has started.
                val stream = streamingReply(turn) { generationId.get() != myGen }
                val toSpeak = noteCrisisReply(trimmed, stream)
                rephraseJob.cancel()
                // A newer turn has started: drop this reply without adding, saving or speaking it,
                // and leave the state to that turn.
                if (generationId.get() != myGen) return@launch

                // Captured before speaking; any barge-in after this point makes
                // movedOn(speakEpoch) true.
                val speakEpoch = bargeInEpoch.current()

                val finalSpoken = toSpeak
                setResponseAllowed(true)
                messages += ChatMessage(false, finalSpoken.text)
                saveMessages()
                recordTurnForMemory(trimmed, finalSpoken.text)
                openHostRest(finalSpoken)

                // Schedule a follow-up when the reply names both an event and a date.
                finalSpoken.followUpEvent?.let { event ->
                    finalSpoken.followUpDate?.let { date ->
                        launch(Dispatchers.IO) {
                            storeFollowUp(this@CompanionViewModel, finalSpoken)
                        }
                    }
                }

                // Both the flag and a fresh check of this turn's text must hold; a flag left from
                // an earlier turn alone is not enough.
                val wasUnconfirmedUrgent = conversationTurnUnconfirmedUrgent &&
                    ConversationVoiceGate.unconfirmedUrgent(null, trimmed)

                launch(Dispatchers.IO) {
                    if (wasUnconfirmedUrgent) clearUnconfirmedUrgentState()
                }
                // Urgent-but-unconfirmed turns only clear that state and skip the usual
                // after-reply work.
                if (!wasUnconfirmedUrgent) {
                    launch(Dispatchers.IO) { afterReplyPlayback(this@CompanionViewModel, finalSpoken) }
                }

                val holdRecording = holdMicForRecording(finalSpoken, coroutineContext[Job])

                // Comfort is offered only when no recording is held and the user has not barged in
                // yet.
                if (holdRecording == null && !bargeInEpoch.movedOn(speakEpoch)) {
                    maybeOfferComfort()
                }
                speakPipelined(finalSpoken.text, speakEpoch)
                // Skip the extras when the user barged in while the reply was spoken.
                val bargedDuringStructuredAction = bargeInEpoch.movedOn(speakEpoch)
                if (!bargedDuringStructuredAction) {
                    // A failure here is swallowed so the wake note and held-recording playback
                    // still run.
                    runCatching { speakMorningDayFacts(finalSpoken) }
                    finalSpoken.wakeNote?.let { addAndSpeak(it) }
                }

                holdRecording?.let {
                    playHeldRecording(finalSpoken, it, bargedDuringStructuredAction)
                }
            } catch (e: Exception) {
                rephraseJob.cancel()
                finishResponse(myGen) // clear the response state after a failed turn
            }
        }
    }
}
