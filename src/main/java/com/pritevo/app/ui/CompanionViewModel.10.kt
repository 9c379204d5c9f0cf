package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pritevo.app.R
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.FamilyAlert
import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.voice.TtsArbiter
import com.pritevo.app.wellness.MorningDayFacts
import com.pritevo.app.wellness.MorningTips
import com.pritevo.app.wellness.MorningWellnessReport
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Central app state and orchestration for the companion experience.
class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    internal val ctx: Application = getApplication()

    internal val speech = HybridSpeechManager(ctx)

    // Number of recordings still holding the mic; the auto-listen only reopens once it drops to zero.
    @Volatile
    internal var recordingsPending = 0

    // Set to true when a cancel phrase is heard during the SOS countdown.
    private var sosCancelled = false

    @Volatile
    internal var suppressAutoListen = false

    @Volatile
    internal var lastSpokenContainsQuestion = false

    // Last wellbeing concern situation together with the time it was recorded.
    @Volatile
    private var lastConcernSituation: Pair<String, Long>? = null

    private companion object

    internal suspend fun sendAlertWithCountdown(alert: String): FamilyAlert.Outcome {
        val outcome = FamilyAlert.send(
            ctx,
            alert,
            { line: String -> sayAndAwait(line) },
            { countdownWithStop() },
            str(R.string.companion_sos_countdown_warning),
            { sosState = SosState.Sent },
        )
        when (outcome) {
            FamilyAlert.Outcome.SENT -> {
                // Leave the "sent" confirmation visible for a moment before clearing it.
                delay(6000L)
                // The state may have changed during the six-second wait, so the sent confirmation
                // is cleared only if it is still showing.
                if (sosState == SosState.Sent) {
                    dismissSos()
                }
            }
            FamilyAlert.Outcome.FAILED -> sosState = SosState.Failed
            else -> Unit
        }
        return outcome
    }

    // Counts down from 7 while listening for a cancel phrase; returns true if the alert was cancelled.
    private suspend fun countdownWithStop(): Boolean {
        // This is reset first so a cancel from an earlier countdown cannot end this one
        // immediately.
        sosCancelled = false
        sosState = SosState.Confirming
        val onHeard: (String) -> Unit = { heard ->
            if (SosCancel.isCancel(heard)) {
                sosCancelled = true
            }
        }
        claimMic()
        speech.startListening { heard -> onHeard(heard) }
        var i = 7
        while (i > 0 && !sosCancelled) {
            setSosCountdown(i)
            // Reopen the mic if the recognizer stopped before the countdown ended.
            if (i > 1 && !speech.isRecording()) {
                claimMic()
                speech.startListening { heard -> onHeard(heard) }
            }
            delay(1000L)
            i--
        }
        speech.stop()
        // The flag is captured before the state changes. A cancel moves back to Idle and otherwise
        // the alert proceeds to Sending.
        val cancelled = sosCancelled
        sosState = if (cancelled) SosState.Idle else SosState.Sending
        return cancelled
    }

    internal fun releaseRecordingHold() {
        // This is clamped at zero so an extra release cannot leave a negative count that would
        // hide a later recording's hold. For example, 0 - 1 becomes 0.
        recordingsPending = (recordingsPending - 1).coerceAtLeast(0)
        // The mic stays closed while another recording holds it or any speech is still playing.
        if (recordingsPending > 0 || speaking || TtsArbiter.isSpeaking()) {
            return
        }
        if (showConversationScreen) {
            if (conversationState == ConversationState.SPEAKING &&
                micReturnsToHost(!responseAllowed, suppressAutoListen)
            ) {
                conversationState = ConversationState.LISTENING
                startConversationListening()
            }
        } else if (classicAutoListenOpens(
                false,
                suppressAutoListen,
                lastSpokenContainsQuestion,
                sosState == SosState.Idle,
            )
        ) {
            startListening()
        }
    }

    // A concern situation is only considered recent for ten minutes.
    private fun recentConcernSituation(now: Long = System.currentTimeMillis()): String? {
        val situation = lastConcernSituation ?: return null
        // The limit is 600000 ms. A situation recorded at t is returned at t+599999 and is null
        // from t+600000.
        return situation.takeIf { now - it.second < 600000L }?.first
    }

    internal suspend fun reportMorningWellness(reply: CompanionReply) {
        MorningWellnessReport.record(ctx, reply)
    }

    private suspend fun speakMorningDayFacts(reply: CompanionReply) {
        if (!MorningWellnessReport.claimClosing(ctx, reply)) {
            return
        }
        val facts = withContext(Dispatchers.IO) {
            // If the facts lookup fails it yields null, so a tip alone can still be spoken.
            runCatching { MorningDayFacts.lineFor(ctx) }.getOrNull()
        }
        // Tips are skipped when the host seems distressed or a wellbeing concern was raised.
        val tip = if (!reply.hostDistressed && reply.wellbeingConcernType == null) {
            runCatching { MorningTips.lineFor(ctx) }.getOrNull()
        } else {
            null
        }
        // When both parts are null the joined line is empty and nothing is spoken.
        val line = listOfNotNull(facts, tip).joinToString(" ").takeIf { it.isNotBlank() } ?: return
        addAndSpeak(line)
        // The tip is marked as spoken only when it was part of the spoken line.
        if (tip != null) {
            MorningTips.markSpoken(ctx)
        }
    }
}
