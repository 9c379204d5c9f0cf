package com.pritevo.app.proactive

/** Lifecycle of a proactive interaction. */
enum class InteractionState {

    AWAITING_RESPONSE,

    RESOLVED,

    /**
     * Ordinals follow declaration order, so reordering changes any ordinal-based comparison.
     */
    TIMED_OUT,
}
