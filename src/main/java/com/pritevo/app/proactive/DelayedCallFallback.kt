/*
 * Waits twelve seconds, then journals a note and starts the voice flow with the state it was
 * given, unless the overlay activity has already started its flow or is finishing.
 */
package com.pritevo.app.proactive

import androidx.compose.runtime.MutableState
import com.pritevo.app.ui.VoiceFlowStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Start het gesprek alsnog als de flow na 12 seconden nog niet begonnen is. */
class DelayedCallFallback(
    private val activity: ProactiveOverlayActivity,
    private val trigger: TriggerCandidate,
    private val scope: CoroutineScope,
    private val announcing: Boolean,
    private val liveIds: MutableList<String>,
    private val playChime: Boolean,
    private val resolving: MutableState<Boolean>,
    private val notificationsToClear: MutableList<String>,
    private val status: MutableState<VoiceFlowStatus>,
    private val questionText: MutableState<String>,
) {
    /**
     * Suspends the calling coroutine, so cancelling that coroutine during the delay skips the
     * fallback entirely.
     */
    suspend fun run() {
        delay(12_000L)
        if (activity.flowStarted || activity.isFinishing) return
        val tId = trigger.id
        // A failed journal write is swallowed so it cannot stop the flow from starting.
        runCatching {
            DeliveryJournal.record(activity.applicationContext, tId, "belletje belde niet terug: gesprek alsnog gestart")
        }
        invokeSuspendStartFlow(
            activity, scope, announcing, trigger, liveIds, playChime, resolving,
            notificationsToClear, status, questionText,
        )
    }
}
