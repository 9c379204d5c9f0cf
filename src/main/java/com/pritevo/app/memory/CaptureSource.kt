package com.pritevo.app.memory

/**
 * Matching ignores case and surrounding spaces: " Family " yields FAMILY_JOURNAL, "doctor" yields
 * INFERRED.
 */
object CaptureSource {
    /**
     * Maps a journal source value to a [CaptureMethod].
     *
     * host/senior_app map to EXPLICIT_STATEMENT, care_professional/family to
     * FAMILY_JOURNAL; unknown sources fall through to INFERRED.
     */
    fun forJournalSource(source: String): CaptureMethod = when (source.trim().lowercase()) {
        "care_professional", "family" -> CaptureMethod.FAMILY_JOURNAL
        "host", "senior_app" -> CaptureMethod.EXPLICIT_STATEMENT
        else -> CaptureMethod.INFERRED
    }
}
