package com.pritevo.app.proactive

import androidx.compose.runtime.MutableState
import com.pritevo.app.ui.VoiceFlowStatus
import java.util.concurrent.CancellationException

/** Draait het dialoog; ruimt daarna de opgegeven notificaties op, ook bij een fout of annulering. */
internal suspend fun runVoiceSession(
    activity: ProactiveOverlayActivity,
    liveIds: List<String>,
    trigger: TriggerCandidate,
    notificationsToClear: List<String>,
    statusState: MutableState<VoiceFlowStatus?>,
    questionState: MutableState<String?>,
    resolving: MutableState<Boolean>,
) {
    var handedOff = false
    try {
        ProactiveVoiceAnswerFlow.runSession(
            context = activity.applicationContext,
            triggerIds = liveIds,
            onStatusChanged = { status ->
                // Onthoud dat er al gesproken is.
                if (status == VoiceFlowStatus.SPEAKING) {
                    // This marks that speech has started, so a later cancellation is not reported
                    // as happening before speaking.
                    handedOff = true
                    activity.nareaSpoke = true
                }
                statusState.value = status
            },
            onQuestionChanged = { text ->
                questionState.value = text
            },
        )
    } catch (cancellation: CancellationException) {
        // Geannuleerd voordat er iets is uitgesproken: meld dat aan de activity.
        if (!handedOff) activity.noteCancelledBeforeSpeaking(trigger.id)
        // Rethrown so cancellation still reaches the caller. The finally block clears the
        // notifications before it propagates.
        throw cancellation
    } finally {
        notificationsToClear.forEach { CheckNotification.cancel(activity.applicationContext, it) }
    }
    // This is reached only on a normal return. While resolving is true, the activity stays open.
    if (!resolving.value) activity.finish()
}
