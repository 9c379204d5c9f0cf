package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.R
import com.pritevo.app.data.Profile
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.medication.MedicationHelpDialogue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ProactiveVoiceAnswerFlow {

    /**
     * Every run holds this lock for its whole conversation, so a second call waits until the first
     * has finished speaking and listening.
     */
    private val mutex = Mutex()

    private val STATUS_SPEAKING = com.pritevo.app.ui.VoiceFlowStatus.SPEAKING
    private val STATUS_LISTENING = com.pritevo.app.ui.VoiceFlowStatus.LISTENING

    /**
     * Guided medication help in one conversation. The path is driven by
     * [MedicationHelpDialogue]: what the participant said classifies the
     * obstacle, one more answer is heard unless the dialogue escalates at once
     * or the dose was already taken, and an urgent reply always leaves an
     * escalation entry first. A cancelled emergency countdown reports no
     * emergency handoff.
     */
    @Suppress("LongParameterList")
    suspend fun runMedicationHelp(
        context: Context,
        medicationName: String,
        dosage: String?,
        medicationId: Int?,
        onStatusChanged: (com.pritevo.app.ui.VoiceFlowStatus) -> Unit,
        onQuestionChanged: (String) -> Unit
    ) = mutex.withLock {
        // An application context for the TTS, and the playback stream usage.
        val appContext = context.applicationContext
        val streamManager = com.pritevo.app.voice.TextToSpeechManager(
            appContext,
            streamType = com.pritevo.app.voice.SpeechStreams.usageFor(false)
        )
        val tts = com.pritevo.app.voice.CloudTtsManager(context.applicationContext, streamManager)
        var warned = false
        PopupConversation.start()
        try {
            suspend fun say(text: String) {
                onStatusChanged(STATUS_SPEAKING)
                onQuestionChanged(text)
                PopupConversation.narea(text)
                tts.speak(text)
            }

            // 1. Open on the point, then listen once.
            say(MedicationHelpDialogue.opening(medicationName, dosage))
            onStatusChanged(STATUS_LISTENING)
            // Falls back to the medication name when there is no id, so the check id is never
            // empty of a key.
            val checkId = "medhelp-${medicationId ?: medicationName}"
            var heard = listenOnce(context)
            // The urgent entry is written before any classification, so it stands even if the flow
            // ends early.
            heard.urgentTextOrNull()?.let {
                escalateUnconfirmedUrgent(
                    context, checkId, TriggerSourceType.MEDICATION,
                    medicationName, it
                )
            }
            var transcript = heard.transcriptOrNull().orEmpty()

            // 2. Classify and give the matching guidance.
            val obstacle = MedicationHelpDialogue.classify(transcript)
            say(MedicationHelpDialogue.guidance(obstacle, medicationName))

            // 3. One more answer unless the dialogue escalates at once or the
            //    dose was already taken.
            var attempts = 1
            var hasFollowUp = true
            val givesOneMoreShot = MedicationHelpDialogue.shouldEscalate(
                obstacle, attemptsMade = attempts, followUpUnresolved = hasFollowUp
            ) == false &&
                obstacle != MedicationHelpDialogue.Obstacle.ALREADY_TAKEN
            if (givesOneMoreShot) {
                onStatusChanged(STATUS_LISTENING)
                heard = listenOnce(context)
                // The final escalation check sees two attempts only when a second answer was
                // heard.
                attempts++
                heard.urgentTextOrNull()?.let {
                    escalateUnconfirmedUrgent(
                        context, checkId, TriggerSourceType.MEDICATION,
                        medicationName, it
                    )
                }
                // A blank second answer keeps the first transcript, so the handoff summary still
                // carries what was said.
                transcript = heard.transcriptOrNull().orEmpty().ifBlank { transcript }
                // A null result from solved counts as unresolved, the same as false.
                hasFollowUp = MedicationHelpDialogue.solved(
                    heard.transcriptOrNull().orEmpty()) != true
                if (!hasFollowUp) {
                    say(HostLanguage.pick("Mooi, dan is het gelukt. Ik zet het erbij.",
                            "Lovely, so that worked. I will note it down."))
                }
            }

            // 4. Decide the channel.
            val channel = MedicationHelpDialogue.shouldEscalate(
                obstacle, attemptsMade = attempts, followUpUnresolved = hasFollowUp
            )
            val summary = MedicationHelpDialogue.handoffSummary(
                obstacle, Profile.name(appContext), medicationName, transcript
            )
            var handoff = MedicationHelpDialogue.handoffChannel(obstacle, channel)

            if (handoff == MedicationHelpDialogue.Handoff.EMERGENCY) {
                // A cancellable countdown before the emergency handoff.
                warned = com.pritevo.app.voice.SpeechVolume.ensureAudible(context)
                say(context.getString(R.string.companion_alert_countdown_voice))
                onStatusChanged(STATUS_LISTENING)
                if (heardCancelWithin(context)) {
                    say(context.getString(R.string.companion_sos_cancelled))
                    // Setting NONE after a cancel means the report records no emergency handoff
                    // and the closing line is skipped.
                    handoff = MedicationHelpDialogue.Handoff.NONE
                }
            }

            // 5. Report, then say the handoff is underway.
            reportMedicationHelp(context, summary, handoff, medicationId)
            // The closing line is spoken only when escalation was decided and a handoff remains.
            if (channel && handoff != MedicationHelpDialogue.Handoff.NONE) {
                say(HostLanguage.pick(
                    "Ik heb het doorgegeven. Er neemt zo iemand contact met je op.",
                    "I have passed it on. Someone will be in touch with you shortly."
                ))
            }
        } finally {
            // Volume is restored only when the countdown path ran ensureAudible. The finally block
            // also stops TTS and shuts the stream down on error or coroutine cancellation.
            if (warned) com.pritevo.app.voice.SpeechVolume.restore(context)
            tts.stop()
            streamManager.shutdown()
        }
    }

}
