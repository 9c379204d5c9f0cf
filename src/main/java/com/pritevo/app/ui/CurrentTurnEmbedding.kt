package com.pritevo.app.ui

/**
 * A null from the embedder is passed through unchanged.
 */
internal suspend fun currentTurnEmbedding(
    model: CompanionViewModel,
    trimmed: String
): FloatArray? = model.memoryEmbedder.embed(trimmed)
