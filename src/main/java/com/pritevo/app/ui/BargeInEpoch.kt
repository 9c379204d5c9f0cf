package com.pritevo.app.ui

import java.util.concurrent.atomic.AtomicInteger

// A shared counter that lets the speaking side and the listening side agree on whether the user
// has moved on. Each action remembers the value it started with; any other value later means an
// interruption happened in between.
class BargeInEpoch {

    private val value = AtomicInteger(0)

    /** The value to remember when an action begins. */
    fun current(): Int = value.get()

    /** Marks that the user has interrupted whatever was in progress. */
    fun interrupt() {
        // Only equality with a remembered value is checked, so each increment is enough to mark
        // every earlier action as interrupted.
        value.incrementAndGet()
    }

    /** True once the epoch differs from the value taken at [since]. */
    fun movedOn(since: Int): Boolean = value.get() != since
}
