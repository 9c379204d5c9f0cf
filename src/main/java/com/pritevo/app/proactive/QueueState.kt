package com.pritevo.app.proactive

import kotlinx.serialization.Serializable

/** The whole queue state: pending items plus per-key bookkeeping. */
@Serializable
internal data class QueueState(
    val items: List<QueuedOutcome> = emptyList(),
    /** key -> timestamp value. */
    val seen: Map<String, Long> = emptyMap(),
    /** key -> final entry. */
    val finals: Map<String, FinalEntry> = emptyMap(),
)
