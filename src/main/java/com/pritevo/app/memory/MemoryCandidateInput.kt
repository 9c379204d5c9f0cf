/*
 * Carries one proposed memory as plain values: a subject, predicate and object triple, its source
 * text and capture method, and confidence and future-utility scores.
 */
package com.pritevo.app.memory

/**
 * Only the trailing fields have defaults, so callers always supply the first twelve.
 */
data class MemoryCandidateInput(
    val conversationRef: String,
    val type: MemoryType,
    val subject: String,
    val predicate: String,
    val objectValue: String,
    val sourceText: String,
    val captureMethod: CaptureMethod,
    val confidence: Double,
    val sensitivity: Sensitivity,
    val stability: Stability,
    val futureUtility: Double,
    val isCorrection: Boolean,
    val personId: String? = null,
    val eventDate: Long? = null,
    val recurringMonthDay: String? = null,
    val relationCategoryHint: RelationCategory? = null,
    val displayText: String? = null,
    val supersedesMemoryId: String? = null,
    val tags: List<String> = emptyList(),
    val savedAt: Long? = null,
)
