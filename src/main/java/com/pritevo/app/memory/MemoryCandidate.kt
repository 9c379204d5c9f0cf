package com.pritevo.app.memory

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Memory candidate: a suggestion awaiting validation, never canonical truth.
 */
@Entity(
    tableName = "memory_candidate",
)
/**
 * Rows are keyed by id alone, with no further index. Expiry blanks sourceText and displayText, so
 * a row may keep its metadata with empty content.
 */
data class MemoryCandidate(
    @PrimaryKey val id: String,
    val conversationRef: String,
    val type: MemoryType,
    val proposedSubject: String,          // normalized subject/predicate key (e.g. account_email)
    val proposedPredicate: String,
    val proposedObject: String,           // candidate value / normalized representation
    val sourceText: String,               // minimal source snippet
    val captureMethod: CaptureMethod,
    val confidence: Double,
    val sensitivity: Sensitivity,
    val stability: Stability,
    val futureUtility: Double,
    val confirmationLevel: ConfirmationLevel,
    val isCorrection: Boolean = false,
    val prohibitedDataDetected: Boolean = false,
    val contradictionOf: String? = null,  // id of the record it conflicts with, if any
    val status: CandidateStatus,
    val createdAt: Long,
    val expiresAt: Long,
    val eventDate: Long? = null,
    val recurringMonthDay: String? = null, // "MM-DD" recurring
    val relationCategoryHint: RelationCategory? = null,
    /** Neutral review phrasing. */
    val displayText: String? = null,
    /** If this candidate corrects an existing memory, that memory's id. */
    val supersedesMemoryId: String? = null,
)
