package com.pritevo.app.family.push

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Meldt dat er een push binnenkwam, zodat luisteraars kunnen verversen. */
object PushEvents {
    /**
     * A signal with no collector is lost. tryEmit never suspends and fails once 4 events wait.
     */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun emit() {
        _events.tryEmit(Unit)
    }
}
