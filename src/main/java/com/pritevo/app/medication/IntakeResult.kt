package com.pritevo.app.medication

/**
 * Outcome of a quick-add for a scheduled dose. `Recorded` carries the medication that was written,
 * `AlreadyRecorded` the medication whose dose was already on record, and `NotRecorded` means
 * nothing was written.
 */
sealed interface IntakeResult {
    data class Recorded(val medication: Medication) : IntakeResult
    /**
     * Kept apart from Recorded so a caller can tell a duplicate from a fresh write.
     */
    data class AlreadyRecorded(val medication: Medication) : IntakeResult
    data object NotRecorded : IntakeResult
}
