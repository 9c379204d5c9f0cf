package com.pritevo.app.companion

/** One agenda row to confirm: a title and its moment in epoch millis. */
data class AgendaConfirmItem(
    val title: String,
    val whenEpochMillis: Long,
)
