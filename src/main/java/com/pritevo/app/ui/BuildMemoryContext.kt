package com.pritevo.app.ui

import com.pritevo.app.memory.MemoryContext

/**
 * Assemble le contexte mémoire pour un message.
 *
 * Si la construction échoue, on renonce à enrichir le message : le résultat est alors null.
 */
internal suspend fun buildMemoryContext(viewModel: CompanionViewModel, trimmed: String): MemoryContext? =
    runCatching { viewModel.memoryRetriever.buildContext(trimmed, viewModel.cachedAgeBand) }
        .getOrNull()
