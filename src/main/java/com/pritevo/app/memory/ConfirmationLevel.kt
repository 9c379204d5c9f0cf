package com.pritevo.app.memory

/**
 * Confirmation levels for memory writes, from C0 to C5.
 */
enum class ConfirmationLevel {

    /**
     * Declaration order sets ordinals 0–5; reordering changes compareTo results.
     */
    C0,

    C1,

    C2,

    C3,

    C4,

    C5
}
