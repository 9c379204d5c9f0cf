package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.net.NareaApi
import com.pritevo.app.safety.EmergencyLocation
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.HybridSpeechManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    /** Application context. */
    private val ctx: Application = application

    // ─── Dependencies ─────────────────────────────────────────────────────────

    private val api = NareaApi(baseUrl = com.pritevo.app.net.ApiConfig.BASE_URL)

    // Spoken output and speech recognition.
    private val tts = CloudTtsManager(ctx)
    private val speech = HybridSpeechManager(ctx)

    // ─── Voice SOS flow (mic-only) ─────────────────────────────────────────────

    /**
     * Run the full voice SOS for a household:
     *
     *  1. Prompt ("Say your emergency message"), then open the mic.
     *  2. Wait for one utterance (bounded by a timeout). Use it as the message,
     *     or substitute the standard help message if nothing was heard. If that
     *     utterance is "cancel", abort with no countdown and no network call.
     *  3. Warn, then run [countdownWithStop]. A cancel there aborts.
     *  4. Otherwise call [NareaApi.sendSosForId], confirm by voice, share the
     *     location and report its outcome, then dismiss after a pause.
     *
     * @param householdId the id of the destination household.
     */
    private suspend fun runSos(householdId: String) {
        // Announce.
        tts.speak(str(R.string.companion_sos_prompt))

        // 1–2. Capture the emergency message by voice. The first non-blank utterance
        // resolves the deferred; a timeout substitutes the default message.
        val message: String = run {
            // Short pause before opening the mic.
            delay(300)
            // Only the first non-blank utterance completes this; later or blank results are
            // ignored, so silence ends only when the timeout expires.
            val sink = CompletableDeferred<String>()
            claimMic()
            speech.startListening { heard ->
                if (heard.isNotBlank() && !sink.isCompleted) sink.complete(heard)
            }
            val heard = withTimeoutOrNull(SOS_MESSAGE_TIMEOUT_MS) { sink.await() }
            // After 15 s (SOS_MESSAGE_TIMEOUT_MS) with nothing heard, the default message for the
            // host language is sent instead.
            heard ?: HostLanguage.pick(
                "Noodoproep. Bel mij alstublieft, ik heb hulp nodig.",
                "Emergency call. Please call me, I need help."
            )
        }
        // The mic is stopped on both paths, before the next prompt is spoken.
        speech.stop()

        // A cancel while capturing the message aborts before anything is sent.
        if (SosCancel.isCancel(message)) {
            tts.speak(str(R.string.companion_sos_cancelled))
            sosState = SosState.Idle
            return
        }

        // 3. Warn, then run the cancellable countdown (listening for "cancel").
        tts.speak(str(R.string.companion_sos_countdown_warning))
        val cancelled = countdownWithStop()
        if (cancelled) {
            tts.speak(str(R.string.companion_sos_cancelled))
            return
        }

        // 4. Send. On confirmation, share our location in the background while the
        // confirmation is spoken, then speak the location outcome if there is one.
        try {
            val sentToId = api.sendSosForId(householdId, message)
            // The state becomes Sent even when no id comes back; a null id only skips location
            // sharing.
            sosState = SosState.Sent

            // A failure while sharing the location resolves to null rather than throwing.
            val location = sentToId?.let { id ->
                viewModelScope.async {
                    // Location sharing runs alongside the spoken confirmation, and any failure
                    // becomes null, so it never reaches the catch below or marks the SOS Failed.
                    runCatching { EmergencyLocation.shareFor(ctx, householdId, id) }.getOrNull()
                }
            }
            tts.speak(str(R.string.companion_sos_sent))
            // The location outcome is spoken only after the confirmation has been issued.
            val locationOutcome = location?.await()
            if (locationOutcome != null) {
                EmergencyLocation.spokenOutcome(ctx, locationOutcome)?.let { tts.speak(it) }
            }
            // Return to idle after a pause, unless the state has moved on.
            delay(SOS_RESET_MS)
            // If the state changed during the location wait or the 6 s pause, it is left as it is.
            if (sosState == SosState.Sent) dismissSos()
        } catch (e: Exception) {
            // Any exception from sending or speaking after the countdown ends in Failed.
            sosState = SosState.Failed
        }
    }

    private companion object {

        /** How long to wait for the SOS message utterance before using the default. */
        const val SOS_MESSAGE_TIMEOUT_MS = 15_000L

        /** How long the "sent" confirmation shows before the SOS is dismissed. */
        const val SOS_RESET_MS = 6_000L
    }
}
