package com.pritevo.app.proactive

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pritevo.app.R
import com.pritevo.app.voice.VoiceReminderService
import kotlinx.coroutines.CoroutineScope

/** Marks the medication as already noted and speaks a short acknowledgement; speech failures are ignored. */
internal suspend fun markAlreadyNoted(
    launchScope: CoroutineScope,
    takenOutcome: MutableState<TakenOutcome?>,
    app: Context,
) {
    // The outcome is set before speaking, so a failed lookup or speech still leaves it recorded as
    // ALREADY.
    takenOutcome.value = TakenOutcome.ALREADY
    // This runs inline on the caller, not launched; any exception from the string lookup or speech
    // is dropped.
    launchScope.runCatching {
        val ack = app.getString(R.string.companion_medication_already_noted)
        VoiceReminderService.speak(app, ack, skipChime = true)
    }
}
