package com.pritevo.app.companion

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

/**
 * Cloud-first companion engine.
 *
 * When online: tries the cloud engine.
 * On failure: retries once before falling back to the local rule-based engine.
 * When offline: immediately uses the local rule-based engine.
 * Replies produced by the local engine are marked as fallback replies.
 */
class HybridCompanionEngine(
    private val cloud: CompanionEngine,
    private val local: CompanionEngine,
    private val isOnline: () -> Boolean
) : CompanionEngine {

    /** Forwards the conversation mode to the cloud engine when it is a CloudCompanionEngine. */
    fun setConversationMode(enabled: Boolean) {
        (cloud as? CloudCompanionEngine)?.conversationMode = enabled
    }

    /**
     * isOnline is read once per call, so a connection lost afterwards surfaces as cloud errors
     * that lead to the local engine. Cloud is tried at most twice; an error from the local engine
     * is not caught here.
     */
    override suspend fun reply(turn: CompanionTurn, isStale: () -> Boolean): CompanionReply {
        if (!isOnline()) {
            Log.w("HybridEngine", "Offline — falling back to rule-based engine")
            return local.reply(turn, isStale).copy(isOffline = true)
        }

        // Try cloud — retry once on failure
        try {
            // Cloud replies are returned as they are, so only local replies get isOffline set to
            // true.
            return cloud.reply(turn, isStale)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Log.e("HybridEngine", "Cloud engine failed: ${e.message}", e)
        }

        // One retry
        try {
            Log.w("HybridEngine", "Retrying cloud call once...")
            return cloud.reply(turn, isStale)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Log.e("HybridEngine", "Cloud retry also failed: ${t.message}", t)
        }

        // Final fallback
        return local.reply(turn, isStale).copy(isOffline = true)
    }

    override suspend fun replyStreaming(
        turn: CompanionTurn,
        onReplyDelta: (String) -> Unit,
        isStale: () -> Boolean
    ): CompanionReply {
        if (!isOnline()) {
            Log.w("HybridEngine", "Offline — falling back to rule-based engine")
            return local.replyStreaming(turn, onReplyDelta, isStale).copy(isOffline = true)
        }

        // Try cloud streaming — retry once on failure
        try {
            // A failed attempt may already have sent deltas to onReplyDelta; the retry and the
            // fallback stream into the same callback.
            return cloud.replyStreaming(turn, onReplyDelta, isStale)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Log.e("HybridEngine", "Cloud engine failed: ${e.message}", e)
        }

        // One retry
        try {
            Log.w("HybridEngine", "Retrying cloud call once...")
            return cloud.replyStreaming(turn, onReplyDelta, isStale)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Log.e("HybridEngine", "Cloud retry also failed: ${t.message}", t)
        }

        // Final fallback
        return local.replyStreaming(turn, onReplyDelta, isStale).copy(isOffline = true)
    }
}
