package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.debuglog.ConversationLog
import com.pritevo.app.ui.VoiceFlowStatus
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.TextToSpeechManager
import java.util.concurrent.CancellationException

object ProactiveVoiceAnswerFlow {

    private val STATUS_SPEAKING = VoiceFlowStatus.SPEAKING

    private suspend fun runSessionLockedRunPending(pending: MutableList<suspend () -> Unit>) {
        // Each queued step runs on its own: a failure in one must not skip the steps
        // queued behind it. A cancellation still wins.
        while (pending.isNotEmpty()) {
            try {
                // The step is taken off the queue before it runs, so one that throws is not
                // retried and the loop still ends. Steps added while a step runs are picked up
                // too, since the list is checked again on each pass.
                val step = pending.removeAt(0)
                step()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A single deferred step failed; the next one still runs.
            }
        }
    }

    /**
     * Speaks a reply in the voice session: shown as the narea bubble, logged, and spoken
     * through the cloud voice when one is given (otherwise through the local voice), in
     * the host language. Then runs the steps queued for the session.
     */
    private suspend fun runSessionLockedSay(
        onStatusChanged: (VoiceFlowStatus) -> Unit,
        transcript: SessionTranscript,
        context: Context,
        tts: CloudTtsManager?,
        localTts: TextToSpeechManager,
        pending: MutableList<suspend () -> Unit>,
        spoken: String,
    ) {
        // Converted once, so the bubble, the log and the voice all get the same string.
        val text = SessionTurn.inHostLanguage(spoken)
        onStatusChanged(STATUS_SPEAKING)
        transcript.narea(text)
        PopupConversation.narea(text)
        ConversationLog.record(context, "popup", "narea", text)
        if (tts != null) tts.speak(text) else localTts.speakWhenReady(text)
        runSessionLockedRunPending(pending)
    }

}
