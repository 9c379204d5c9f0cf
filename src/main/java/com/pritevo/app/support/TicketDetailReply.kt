package com.pritevo.app.support

import androidx.compose.runtime.MutableState
import com.pritevo.app.R

/** Posts the reply, clears the composer, and refreshes the ticket.
 * On failure sets the error message; clears the busy flag in both cases. */
internal suspend fun ticketDetailReply(
    api: SupportApi,
    ticketId: String,
    replyState: MutableState<String>,
    onReplied: () -> Unit,
    reloadKeyState: MutableState<Int>,
    errorState: MutableState<Int?>,
    busyState: MutableState<Boolean>,
) {
    val result = runCatching { api.reply(ticketId, replyState.value.trim()) }
    result
        .onSuccess {
            // The composer is cleared only on success, so a failed reply keeps its text.
            replyState.value = ""
            // Incrementing gives the key a new value on every successful reply, even when the
            // reply text repeats.
            reloadKeyState.value = reloadKeyState.value + 1
            onReplied()
        }
        .onFailure { errorState.value = R.string.support_send_failed }
    busyState.value = false
}
