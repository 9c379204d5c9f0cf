package com.pritevo.app.presence

/**
 * The length test runs first, so short medical visits are TOO_SHORT.
 */
enum class OutingKind {
    /** Shorter than the minimum outing length. */
    TOO_SHORT,

    /** The calendar had a medical appointment inside the range. */
    MEDICAL,

    /** Home again with nothing medical explaining the outing. */
    SOCIAL,
}
