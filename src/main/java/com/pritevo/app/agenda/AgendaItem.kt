package com.pritevo.app.agenda

/** A single dated item. */
data class AgendaItem(
    val id: String,
    val title: String,
    val whenEpochMillis: Long,
)
