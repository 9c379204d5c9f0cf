package com.pritevo.app.proactive

/** Re-ask spacing and lapse deadline for one trigger. */
data class LadderConfig(
    val reaskIntervalMs: Long,
    val deadlineMs: Long,
)
