package com.pritevo.app.ui

import com.pritevo.app.proactive.TurnGate

/**
 * Process-wide chat screen state: whether the chat is visible, plus hooks
 * that other components can call while it is.
 */
object ChatVisibility {
    /**
     * Volatile so a write on one thread is seen by others; reading then acting on a value is still
     * not atomic.
     */
    @Volatile
    var isVisible: Boolean = false

    /** Returns the current chat turn, when a provider is set. */
    @Volatile
    var turnState: (() -> TurnGate.ChatTurn)? = null

    /** Injects a message into the chat thread; returns whether it was accepted. */
    @Volatile
    var injectMessage: ((displayText: String, promptTag: String, seedMeansText: String, seedAdviceText: String) -> Boolean)? = null
}
