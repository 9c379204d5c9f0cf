package com.pritevo.app.proactive

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Persisted state of an in-flight proactive question.
 */
@Entity(tableName = "proactive_interaction")
data class ProactiveInteraction(
    @PrimaryKey val id: String,
    /** ID of the trigger this interaction is resolving. */
    val triggerId: String,
    val state: InteractionState,
    /** Allowed response tokens, e.g. "confirm" and "cancel". */
    val validResponses: List<String> = emptyList(),
    /** Set when a response is accepted. */
    val resolvedAction: String? = null,
    /** The handler-specific parameter. */
    val resolvedParameters: String? = null,
    val timeoutSeconds: Int = 45,
    val respondedAt: Long? = null,
    val createdAt: Long,
)
