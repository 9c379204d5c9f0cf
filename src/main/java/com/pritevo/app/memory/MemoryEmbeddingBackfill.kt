package com.pritevo.app.memory

/**
 * Fills the embedding of active memories stored without one (written before an embedder was
 * available), a batch per run.
 */
object MemoryEmbeddingBackfill {

    private const val BATCH = 50

    suspend fun run(dao: CanonicalMemoryDao, embed: (String) -> List<Float>?) {
        for (row in dao.activeWithoutEmbedding(BATCH)) {
            // Without a vector for one row there is none for the rest either (no model): stop.
            val vector = embed(row.summary) ?: return
            dao.updateIfActive(row.copy(embedding = vector))
        }
    }
}
