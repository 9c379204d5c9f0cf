package com.pritevo.app.ui

/**
 * The embedding of the new message alone, fed to the history selector. A null from the embedder
 * is passed through unchanged.
 */
internal suspend fun currentTurnEmbedding(
    model: CompanionViewModel,
    trimmed: String
): FloatArray? = model.memoryEmbedder.embed(trimmed)
