package com.pritevo.app.proactive

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.pritevo.app.host.ConsentScope

/**
 * The normalized internal trigger candidate.
 *
 * [contextJson] holds the facts behind a bounded trigger. [phrasedAt] is the
 * millis the message was last re-phrased.
 */
@Entity(tableName = "trigger_candidate")
data class TriggerCandidate(
    @PrimaryKey val id: String,
    val category: ConsentScope,
    val sourceType: TriggerSourceType,
    val sourceReferenceId: String? = null,
    val title: String,
    val spokenMessage: String,
    val visualMessage: String,
    val scheduledAt: Long,
    val validUntil: Long? = null,
    val priority: Priority,
    val requiresExactTiming: Boolean,
    val interactionOptions: List<InteractionOption> = emptyList(),
    val status: TriggerStatus,
    val createdAt: Long,
    val contextJson: String? = null,
    val phrasedAt: Long? = null,
)
