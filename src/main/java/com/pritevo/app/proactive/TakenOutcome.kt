package com.pritevo.app.proactive

/** The outcome of a "Yes, taken" completion. */
enum class TakenOutcome {
    /** Just recorded the completion. */
    NOTED,

    /** A completion was already recorded. */
    ALREADY,

    /** Recording the completion failed. */
    FAILED,
}
