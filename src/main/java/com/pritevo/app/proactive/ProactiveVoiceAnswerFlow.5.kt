package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.ui.VoiceFlowStatus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Serialises voice sessions behind a mutex and wraps the status callback with logging.
object ProactiveVoiceAnswerFlow {
    private const val TAG = "ProactiveVoiceAnswerFlow"

    private val mutex = Mutex()

    suspend fun runSession(
        context: Context,
        triggerIds: List<String>,
        onStatusChanged: (VoiceFlowStatus) -> Unit,
        onQuestionChanged: (String) -> Unit,
    ) {
        // Sessions never overlap: a later caller suspends here until the current session returns
        // or throws, and withLock releases the mutex either way.
        mutex.withLock {
            runSessionLocked(
                context = context,
                triggerIds = triggerIds,
                onStatusChanged = logged(onStatusChanged),
                onQuestionChanged = onQuestionChanged,
            )
        }
    }

    /**
     * Logs before forwarding, so each status is recorded even if inner throws.
     */
    private fun logged(inner: (VoiceFlowStatus) -> Unit): (VoiceFlowStatus) -> Unit =
        { status ->
            Log.i(TAG, "status -> ${status.name}")
            inner(status)
        }

}
