package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.R
import com.pritevo.app.ui.VoiceFlowStatus
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.SpeechStreams
import com.pritevo.app.voice.TextToSpeechManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ProactiveVoiceAnswerFlow {
    private const val TAG = "ProactiveVoiceAnswerFlow"

    // Eén hulpaanbod tegelijk.
    private val mutex = Mutex()

    private val STATUS_LISTENING = VoiceFlowStatus.LISTENING
    private val STATUS_THINKING = VoiceFlowStatus.THINKING
    /**
     * Vraagt de persoon in de popup of hij/zij hulp wil bij [goal]. Leest het
     * hulpaanbod voor, luistert naar het antwoord en start bij "ja" een
     * begeleide sessie via [GuidedHelpSession.acceptOffer]. Bij een nee of geen
     * antwoord wordt er niets geopend; de uitkomst gaat naar
     * [GuidedHelpSession.recordOfferOutcome].
     */
    suspend fun runGuidedOffer(
        context: Context,
        triggerId: String,
        checkType: String,
        goal: String,
        onStatusChanged: (VoiceFlowStatus) -> Unit,
        onQuestionChanged: (String) -> Unit
    ) = mutex.withLock {
        val appContext = context.applicationContext
        // If the host already closed the conversation, nothing is spoken, but the outcome is still
        // recorded so the goal is not left without a result.
        if (HostClosedGate.closedByHost(appContext, triggerId)) {
            Log.i(TAG, "hulpaanbod vervalt: host sloot het gesprek zelf af")
            GuidedHelpSession.recordOfferOutcome(
                appContext,
                goal,
                "hulp niet aangeboden voor '$goal': de host had het gesprek al afgesloten"
            )
            return@withLock
        }
        val status = logged(onStatusChanged)
        val tts = TextToSpeechManager(
            context = appContext,
            streamUsage = SpeechStreams.usageFor(allowBarge = false)
        )
        val cloud = CloudTtsManager(context = appContext, tts = tts)
        PopupConversation.start()
        try {
            val offer = appContext.getString(R.string.guidedhelp_offer)
            say(status, onQuestionChanged, appContext, cloud, offer)

            status(STATUS_LISTENING)
            val heard = listenOnce(appContext)
            status(STATUS_THINKING)
            val transcript = heard.transcriptOrNull()
            val reply = GuidedOfferAnswer.classify(transcript)
            // Only the first 40 characters are logged; a null transcript logs as empty.
            Log.i(TAG, "hulpaanbod: '${transcript.orEmpty().take(40)}' -> $reply")

            when (reply) {
                OfferReply.ACCEPT -> {
                    say(status, onQuestionChanged, appContext, cloud, appContext.getString(R.string.guidedhelp_handoff))
                    // A journal failure is swallowed so that acceptOffer still runs. The same
                    // applies to the other replies.
                    runCatching { DeliveryJournal.record(appContext, triggerId, "hulpaanbod aangenomen") }
                    GuidedHelpSession.acceptOffer(appContext, triggerId, checkType, goal)
                }
                OfferReply.DECLINE -> {
                    say(status, onQuestionChanged, appContext, cloud, appContext.getString(R.string.guidedhelp_declined))
                    runCatching { DeliveryJournal.record(appContext, triggerId, "hulpaanbod afgeslagen") }
                    GuidedHelpSession.recordOfferOutcome(
                        appContext,
                        goal,
                        "hulp aangeboden voor '$goal', afgeslagen"
                    )
                }
                // Nothing is spoken here, only journaled and recorded.
                OfferReply.NO_ANSWER -> {
                    runCatching { DeliveryJournal.record(appContext, triggerId, "hulpaanbod: geen antwoord, niets geopend") }
                    GuidedHelpSession.recordOfferOutcome(
                        appContext,
                        goal,
                        "hulp aangeboden voor '$goal', geen antwoord"
                    )
                }
            }
        } finally {
            // Runs on every path, including exceptions and the early replies. The cloud manager is
            // stopped before the shared tts it was built on is shut down.
            cloud.stop()
            tts.shutdown()
        }
    }
}
