/*
 * Serializable journal analysis reply; memory may be absent or null, proactive is required.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class JournalAnalysisResponse(
    val memory: JournalMemorySuggestionWire? = null,
    val proactive: JournalProactiveSuggestionWire,
)
