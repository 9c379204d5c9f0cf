package com.pritevo.app.memory

/**
 * Chooses the history turns that go out with a chat turn: the last [recent] turns always, and
 * from the older ones those most similar to the current turn, up to [maxTurns] in all, handed
 * back in their original order.
 */
object ConversationHistoryRetriever {

    fun select(
        turns: List<HistoryTurn>,
        current: String,
        maxTurns: Int,
        recent: Int,
        embed: (HistoryTurn) -> FloatArray?,
        currentEmbedding: FloatArray?,
    ): List<HistoryTurn> {
        if (turns.size <= maxTurns) return turns
        val recentFrom = (turns.size - recent).coerceAtLeast(0)
        val olderSlots = (maxTurns - (turns.size - recentFrom)).coerceAtLeast(0)
        val currentWords = words(current)
        // Similarity is the embedding cosine when both sides have a vector, else word overlap
        // with the current text; among equal scores the later turn wins.
        val scores = (0 until recentFrom).map { i -> similarity(turns[i], currentWords, embed, currentEmbedding) }
        val picked = (0 until recentFrom)
            .sortedWith(compareByDescending<Int> { scores[it] }.thenByDescending { it })
            .take(olderSlots)
            .toSet()
        return turns.filterIndexed { i, _ -> i >= recentFrom || i in picked }
    }

    private fun similarity(
        turn: HistoryTurn,
        currentWords: Set<String>,
        embed: (HistoryTurn) -> FloatArray?,
        currentEmbedding: FloatArray?,
    ): Double {
        if (currentEmbedding != null) {
            embed(turn)?.let { return MemoryEmbedder.cosineSimilarity(it, currentEmbedding).toDouble() }
        }
        if (currentWords.isEmpty()) return 0.0
        return words(turn.text).intersect(currentWords).size.toDouble() / currentWords.size
    }

    private fun words(text: String): Set<String> =
        text.lowercase().split(Regex("\\W+")).filter { it.length > 2 }.toSet()
}
