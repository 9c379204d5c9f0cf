package com.pritevo.app.memory

/**
 * Het samengevoegde analyseresultaat voor één dagboekgebeurtenis.
 */
data class JournalAnalysisResult(
    val journalEventId: String,
    val memory: JournalMemorySuggestionResult?,
    val proactive: JournalProactiveSuggestionResult,
    val source: String = "",
)
