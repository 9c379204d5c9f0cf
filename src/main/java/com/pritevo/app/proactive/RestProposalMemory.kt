package com.pritevo.app.proactive

/**
 * Short in-process memory for a proposed breather ("¿Te parece un break hasta las HH:00?").
 * Holds the proposed end time, is replaced or cleared after any reply, and expires
 * after 30 minutes.
 */
object RestProposalMemory {
    /**
     * 30 minutes is 1,800,000 ms.
     */
    const val TTL_MILLIS = 30L * 60L * 1000L

    private var untilIso: String? = null
    private var rememberedAt: Long = 0L
    /**
     * Every field access goes through this lock, so untilIso and rememberedAt stay consistent
     * across threads.
     */
    private val lock = Any()

    /** Register a fresh proposal, replacing any earlier one. */
    fun remember(untilIso: String, now: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            val trimmed = untilIso.trim()
            // A blank value keeps the earlier proposal, unlike afterReply.
            if (trimmed.isEmpty()) return
            this.untilIso = trimmed
            rememberedAt = now
        }
    }

    /** Non-destructive peek; null when nothing pending or the window expired. */
    fun pending(now: Long = System.currentTimeMillis()): String? = synchronized(lock) {
        val value = untilIso ?: return null
        // A proposal exactly TTL_MILLIS old still counts as pending, and an expired value is
        // cleared on read.
        if (now - rememberedAt > TTL_MILLIS) {
            untilIso = null
            return null
        }
        value
    }

    fun clear() = synchronized(lock) { untilIso = null }

    /**
     * Called after a reply: drops the pending proposal and, when [proposalUntilIso]
     * is non-blank, remembers it as the new one.
     */
    fun afterReply(proposalUntilIso: String?, now: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            // This is cleared first so a null or blank proposal leaves nothing pending.
            untilIso = null
            val trimmed = proposalUntilIso?.trim().orEmpty()
            if (trimmed.isNotEmpty()) {
                untilIso = trimmed
                rememberedAt = now
            }
        }
    }
}
