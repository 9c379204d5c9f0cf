package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.CompanionTurn
import com.pritevo.app.companion.HybridCompanionEngine
import com.pritevo.app.voice.CloudTtsManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private val engine = HybridCompanionEngine()

    private val tts = CloudTtsManager(application)

    private val bargeInEpoch = BargeInEpoch()

    private val generationId = AtomicInteger(0)

    private suspend fun streamingReply(
        turn: CompanionTurn,
        isStale: () -> Boolean = { false }
    ): CompanionReply {
        val splitter = SentenceStreamSplitter()
        val reply = engine.replyStreaming(turn, { delta ->
            // kick the cloud TTS synth as each sentence completes,
            // so that audio is (best-effort) warm by the time speak() wants it.
            splitter.feed(delta).forEach { sentence -> tts.prefetch(sentence, viewModelScope) }
        }, isStale)
        // Text after the last sentence boundary reaches TTS only through flush, so it is
        // prefetched once the stream ends.
        splitter.flush()?.let { sentence -> tts.prefetch(sentence, viewModelScope) }
        return reply
    }

    /**
     * Speak an assistant reply sentence-by-sentence through playSentences.
     *
     * @param epoch the barge-in epoch this reply belongs to; playback stops once it has moved on.
     */
    private suspend fun speakPipelined(text: String, epoch: Int = bargeInEpoch.current()) {
        if (text.isBlank()) return
        val splitter = SentenceStreamSplitter()
        // flush adds any trailing text that lacks a sentence end.
        val sentences = splitter.feed(text) + listOfNotNull(splitter.flush())
        if (sentences.isEmpty()) {
            // should not happen, but just in case we play all text as one
            tts.speak(
                text,
                abandon = { bargeInEpoch.movedOn(epoch) }
            )
            return
        }
        // The first sentence (idx 0) stops only on barge-in; later sentences also stop once the
        // conversation screen is shown and the state has left SPEAKING.
        playSentences(
            sentences,
            isCancelled = { idx ->
                bargeInEpoch.movedOn(epoch) ||
                        (idx > 0 && showConversationScreen && conversationState != ConversationState.SPEAKING)
            },
            onSuppressAutoListen = { value -> suppressAutoListen = value },
            speak = { sentence ->
                tts.speak(
                    sentence,
                    abandon = { bargeInEpoch.movedOn(epoch) }
                )
            }
        )
    }

    fun forceAddGrocery(item: String) {
        setGroceryPendingConfirmation(null)
        // Taken before launching, so any later call invalidates this one even if its coroutine
        // finishes first.
        val myGen = generationId.incrementAndGet()
        setResponseAllowed(false)

        viewModelScope.launch {
            addGroceryItem(item, this@CompanionViewModel)
            // If another call has advanced generationId since this one started, this result is
            // stale, so responses stay disallowed and nothing is spoken.
            if (generationId.get() != myGen) {
                return@launch
            }
            setResponseAllowed(true)
            val success = str(R.string.companion_grocery_duplicate_added, item)
            addAndSpeak(success)
        }
    }

    fun dismissGroceryConfirmation() {
        setGroceryPendingConfirmation(null)
        addAndSpeak(str(R.string.companion_grocery_confirmation_dismissed))
    }

    @Volatile private var suppressAutoListen = false
}
