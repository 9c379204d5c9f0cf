package com.pritevo.app.companion

import com.pritevo.app.memory.MemoryContext

/**
 * Default memory source for the companion: no memory domain is wired, so it
 * yields `null`.
 */
internal val memoryLoader: suspend () -> MemoryContext? = { null }
