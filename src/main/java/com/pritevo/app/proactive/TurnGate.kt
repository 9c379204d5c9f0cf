package com.pritevo.app.proactive

import com.pritevo.app.ui.ChatVisibility
import com.pritevo.app.voice.TtsArbiter

object TurnGate {
    /**
     * How long after a host voice turn we still "hold" the line before
     * barging in with a non-exempt item.
     */
    const val HOST_TURN_GRACE_MS = 90_000L

    /** Wall-clock time of the last noted host voice turn; 0 when none. */
    @Volatile
    private var lastHostTurnAtMs: Long = 0L

    /**
     * Uses wall-clock time, matching mayDeliverNow's default `now`.
     */
    fun noteHostTurn(now: Long = System.currentTimeMillis()) {
        lastHostTurnAtMs = now
    }

    /**
     * The 0 sentinel maps to null, so withinHostGrace sees no turn at all.
     */
    fun lastHostTurnAt(): Long? = lastHostTurnAtMs.takeIf { it > 0 }

    internal fun resetForTest() {
        lastHostTurnAtMs = 0L
    }

    /**
     * A future turn gives a negative difference and grants no grace. At 89,999 ms after the turn
     * the grace still holds; at 90,000 ms it ends.
     */
    fun withinHostGrace(lastHostTurnAt: Long?, now: Long): Boolean =
        lastHostTurnAt != null && now - lastHostTurnAt in 0 until HOST_TURN_GRACE_MS

    fun mayInterrupt(
        responseInFlight: Boolean,
        micOpen: Boolean,
        speaking: Boolean,
        awaitingHostAnswer: Boolean,
        lastHostTurnAt: Long? = null,
        now: Long = System.currentTimeMillis(),
    ): Boolean =
        !responseInFlight &&
            !micOpen &&
            !speaking &&
            !awaitingHostAnswer &&
            !withinHostGrace(lastHostTurnAt, now)

    fun exempt(sourceType: TriggerSourceType, sourceReferenceId: String?): Boolean =
        sourceType == TriggerSourceType.MEDICATION ||
            QuietGuard.isHostSetAlarm(sourceType, sourceReferenceId) ||
            CrisisMode.isFollowUp(sourceType, sourceReferenceId)

    fun mayDeliver(
        sourceType: TriggerSourceType,
        sourceReferenceId: String?,
        chat: ChatTurn?,
        speaking: Boolean,
        lastHostTurnAt: Long?,
        now: Long,
    ): Boolean {
        // Exemption comes first, so exempt items deliver even while speaking, mid-turn or inside
        // the host grace window.
        if (exempt(sourceType, sourceReferenceId)) return true
        // With a null chat, each chat flag falls back to false.
        return mayInterrupt(
            responseInFlight = chat?.responseInFlight == true,
            micOpen = chat?.micOpen == true,
            speaking = speaking,
            awaitingHostAnswer = chat?.awaitingHostAnswer == true,
            lastHostTurnAt = lastHostTurnAt,
            now = now,
        )
    }

    /**
     * Live-state convenience for callers without voice-turn state of their
     * own. Reads the ChatVisibility mirrors; when no turn state is registered
     * or reading it throws, the chat is treated as idle and only speaking and
     * the grace window still hold delivery back.
     */
    fun mayDeliverNow(
        sourceType: TriggerSourceType,
        sourceReferenceId: String?,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val read = ChatVisibility.turnState
        val chat =
            read?.let {
                // If the reader throws, the result is null and is treated the same as having no
                // turn state.
                runCatching(it)
                    .getOrNull()
                    // Chat not on screen: a turn awaiting the host's answer
                    // does not block delivery.
                    ?.let { state ->
                        if (ChatVisibility.isVisible) state else state.copy(awaitingHostAnswer = false)
                    }
            }
        return mayDeliver(
            sourceType = sourceType,
            sourceReferenceId = sourceReferenceId,
            chat = chat,
            speaking = TtsArbiter.isSpeaking(),
            lastHostTurnAt = lastHostTurnAt(),
            now = now,
        )
    }

    data class ChatTurn(
        val responseInFlight: Boolean,
        val micOpen: Boolean,
        val awaitingHostAnswer: Boolean,
    )
}
