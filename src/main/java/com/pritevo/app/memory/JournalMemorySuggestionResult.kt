package com.pritevo.app.memory

/** Een geëxtraheerde herinneringssuggestie uit een dagboekgebeurtenis. */
data class JournalMemorySuggestionResult(
    val type: String,
    val predicate: String,
    val objectValue: String,
    val stability: String,
)
