package com.pritevo.app.memory

/**
 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
 */
internal const val BLOCK_TTL_MILLIS: Long = 24 * 60 * 60 * 1000L

/**
 * Holds the latest text block per conversation in memory until it is consumed or
 * becomes older than [BLOCK_TTL_MILLIS].
 */
class ConversationBlockBuffer(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // Latest block per conversation ref.
    private val blocks = mutableMapOf<String, PendingBlock>()

    fun append(conversationRef: String, text: String, at: Long = clock()) {
        // A newer append replaces the earlier text and restarts its window.
        blocks[conversationRef] = PendingBlock(conversationRef, text, at)
    }

    /**
     * Blocks still inside the 24h window, excluding [excludeRef]. Expired blocks are
     * dropped from the buffer.
     */
    fun pendingBlocks(excludeRef: String? = null): List<PendingBlock> {
        val now = clock()
        // Inclusive bound: a block exactly 86,400,000 ms old is still kept and returned.
        val fresh = blocks.values.filter { now - it.bufferedAt <= BLOCK_TTL_MILLIS }
        (blocks.keys - fresh.map { it.conversationRef }.toSet()).forEach { blocks.remove(it) }
        // The excluded block stays buffered; it is only left out of the result.
        return fresh.filter { it.conversationRef != excludeRef }
    }

    fun consume(conversationRef: String) {
        blocks.remove(conversationRef)
    }
}
