package com.pritevo.app.proactive

import kotlinx.serialization.Serializable

/** One queued, user-facing outcome event. */
@Serializable
data class QueuedOutcome(
    val key: String,
    val summary: String,
    val eventAt: Long,
)
