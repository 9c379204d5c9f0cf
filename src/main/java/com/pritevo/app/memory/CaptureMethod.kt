package com.pritevo.app.memory

/**
 * How a memory was captured.
 */
enum class CaptureMethod {
    EXPLICIT_STATEMENT,  // "mia mamma si chiama X"
    INFERRED,            // dedotto dal contesto
    MIGRATED,            // importato
    FAMILY_JOURNAL,      // care_professional o family
    CIRCLE_PAIRING
}
