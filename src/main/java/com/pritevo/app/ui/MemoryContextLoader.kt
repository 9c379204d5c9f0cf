package com.pritevo.app.ui

import com.pritevo.app.memory.MemoryContext

/** Builds the memory context for a trimmed message and the cached age band; null if that
 *  fails. */
internal class MemoryContextLoader(
    private val model: CompanionViewModel,
    private val trimmed: String,
) {
    /**
     * Any exception from buildContext becomes null instead of reaching the caller.
     */
    suspend operator fun invoke(): MemoryContext? = runCatching {
        model.memoryRetriever.buildContext(trimmed, model.cachedAgeBand)
    }.getOrNull()
}
