/*
 * A snapshot of one guided-help session, persisted and read back on each tick. History defaults to
 * empty.
 */
package com.pritevo.app.proactive

data class GuidedHelpState(
    val triggerId: String,
    val checkType: String,
    val goal: String,
    val startedAt: Long,
    val lastActivityAt: Long,
    val reminderSent: Boolean,
    val turns: Int,
    val history: List<GuidedHelpTurn> = emptyList(),
)
