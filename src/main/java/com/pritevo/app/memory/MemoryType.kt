/*
 * Five memory kinds; MemoryStore maps each to its own namespace.
 */
package com.pritevo.app.memory

/** De vijf geheugentypen. */
enum class MemoryType {
    PREFERENCE,
    RELATIONSHIP,
    PROSPECTIVE,
    EPISODIC,
    LONG_TERM_DATE,
}
