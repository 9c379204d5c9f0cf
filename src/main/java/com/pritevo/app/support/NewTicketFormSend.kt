package com.pritevo.app.support

import androidx.compose.runtime.MutableState
import com.pritevo.app.R

/** Posts the new ticket and passes the formatted confirmation to onCreated on
 * success; on failure sets the error message (rate limiting gets its own text).
 * Clears the busy flag in both cases. */
internal suspend fun newTicketFormSend(
    api: SupportApi,
    categoryState: MutableState<String>,
    subjectState: MutableState<String>,
    descriptionState: MutableState<String>,
    onCreated: (String) -> Unit,
    sentTemplate: String,
    errorState: MutableState<Int?>,
    busyState: MutableState<Boolean>,
) {
    val result = runCatching {
        // Subject and description are trimmed before sending; the category is sent as chosen.
        api.create(categoryState.value, subjectState.value.trim(), descriptionState.value.trim())
    }
    result
        .onSuccess { ticket -> onCreated(sentTemplate.format(ticket.ref)) }
        .onFailure {
            // Only a SupportException with code 429 gets the rate-limit text; any other failure
            // shows the generic message.
            errorState.value =
                if ((it as? SupportException)?.code == 429) R.string.support_too_many
                else R.string.support_send_failed
        }
    busyState.value = false
}
