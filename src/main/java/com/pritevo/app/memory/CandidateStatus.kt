/*
 * Enumerates the five states a candidate can hold, from PENDING to EXPIRED.
 */
package com.pritevo.app.memory

enum class CandidateStatus {
    PENDING,
    AWAITING_CONFIRMATION,
    ACCEPTED,
    REJECTED,
    EXPIRED,
}
