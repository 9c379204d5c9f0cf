package com.pritevo.app.proactive

/**
 * Wat voor crisis het was.
 */
public enum class CrisisKind {
    /** Paniekaanval. */
    PANIC,

    /** Zelfbeschadiging. */
    SELF_HARM,
}
