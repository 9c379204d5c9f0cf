package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.debuglog.ConversationLog
import com.pritevo.app.medication.MedicationHelpDialogue
import com.pritevo.app.net.NareaApi
import com.pritevo.app.safety.EmergencyLocation
import com.pritevo.app.ui.VoiceFlowStatus
import com.pritevo.app.voice.CloudTtsManager

object ProactiveVoiceAnswerFlow {
    private val STATUS_SPEAKING = VoiceFlowStatus.SPEAKING

    /** Record and speak one guided proactive turn, also mirroring it to the popup conversation. */
    private suspend fun say(
        app: Context?,
        tts: CloudTtsManager,
        setStatus: (VoiceFlowStatus) -> Unit,
        setQuestion: (String) -> Unit,
        text: String,
    ) {
        // Status and question are set before speech so the screen shows the text while it is
        // spoken.
        setStatus(STATUS_SPEAKING)
        setQuestion(text)
        PopupConversation.narea(text)
        // app must be non-null here, or this call throws after the popup already shows the text.
        ConversationLog.record(app!!, "popup", "narea", text)
        tts.speak(text)
    }

    /**
     * Journals a medication help request for the household, then per [channel] either sends
     * an SOS (and shares the location for it) or a family note. Failures are logged, not thrown.
     */
    private suspend fun reportMedicationHelp(
        context: Context,
        summary: String,
        channel: MedicationHelpDialogue.Handoff,
        medicationId: Int?,
    ) {
        val appContext = context.applicationContext
        // Without a stored household id nothing is journaled or sent.
        val householdId = HouseholdSession.householdId(appContext) ?: return
        val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(appContext) }
        // A failed journal write is only logged, so the SOS or note below is still attempted.
        runCatching { api.addJournalEvent(householdId, "medication_help", summary) }
            .onFailure { Log.w("ProactiveVoiceAnswerFlow", "medication help: journal event not written", it) }
        when (channel) {
            // The location is shared only when the SOS call succeeds and returns a non-null
            // result, and a failed share is swallowed without logging.
            MedicationHelpDialogue.Handoff.EMERGENCY ->
                runCatching { api.sendSosForId(householdId, summary) }
                    .onFailure { Log.w("ProactiveVoiceAnswerFlow", "medication help: sos not sent", it) }
                    .getOrNull()
                    ?.let { s -> runCatching { EmergencyLocation.shareFor(context, householdId, s) } }
            MedicationHelpDialogue.Handoff.FAMILY_NOTE ->
                runCatching { api.sendHostMessage(householdId, summary, medicationId) }
                    .onFailure { Log.w("ProactiveVoiceAnswerFlow", "medication help: note not sent", it) }
            MedicationHelpDialogue.Handoff.NONE -> Unit
        }
    }
}
