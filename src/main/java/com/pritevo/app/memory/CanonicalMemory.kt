/*
 * Defines one stored memory fact as a Room row: a subject–predicate–objectValue triple plus its
 * source, confidence, sensitivity, consent, validity window, status and an optional id of the
 * memory it supersedes.
 */
package com.pritevo.app.memory

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room maps each instance to one canonical_memory row keyed by id, so a second insert with the
 * same id collides with the first; tags and embedding are lists, which Room can persist only
 * through a registered TypeConverter.
 */
@Entity(tableName = "canonical_memory")
data class CanonicalMemory(
    @PrimaryKey val id: String,
    val type: MemoryType,
    val namespace: String,
    val subject: String,
    val predicate: String,
    val objectValue: String,
    val personId: String? = null,
    val summary: String,
    val sourceConversationRef: String?,
    val sourceTextHash: String,
    val captureMethod: CaptureMethod,
    val confidence: Double,
    val sensitivity: Sensitivity,
    val confirmationLevel: ConfirmationLevel,
    val stability: Stability = Stability.LIKELY_STABLE,
    val consentStatus: ConsentStatus = ConsentStatus.GRANTED,
    val validFrom: Long,
    val validUntil: Long? = null,
    val lastConfirmedAt: Long,
    val importance: Double = 0.5,
    val tags: List<String> = emptyList(),
    val embedding: List<Float>? = null,
    val recurringMonthDay: String? = null,
    val eventDate: Long? = null,
    val retrievalEnabled: Boolean = true,
    val status: CanonicalStatus,
    val supersedesMemoryId: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val displayText: String? = null
)
