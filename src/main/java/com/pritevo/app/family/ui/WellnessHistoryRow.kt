package com.pritevo.app.family.ui

import com.pritevo.app.family.net.WellnessReport

/**
 * One row in the wellness history timeline. Two flavors:
 *
 *  - [report] present, [missedReason] null — the user checked in that day.
 *  - [report] null, [missedReason] present — no check-in that day; the
 *    row explains why instead of showing a level.
 */
data class WellnessHistoryRow(
    val dateKey: String,
    val epochMs: Long,
    val report: WellnessReport?,               // null when the check was missed
    val missedReason: MissedCheckReason?,      // null when report is present
)
