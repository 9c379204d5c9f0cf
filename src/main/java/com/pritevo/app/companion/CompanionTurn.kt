package com.pritevo.app.companion

import com.pritevo.app.proactive.CrisisMode

/**
 * One turn going to the companion endpoint. [history] carries earlier lines as plain
 * strings, [turns] the same conversation as structured messages.
 */
data class CompanionTurn(
    val userText: String,
    val history: List<String> = emptyList(),
    val turns: List<CompanionMessage> = emptyList(),
    val singleTurnCheck: Boolean = false,
    val proactiveFollowUp: Boolean = false,
    /** Asks for [forceAddItem] to be put on the list. */
    val forceAdd: Boolean = false,
    val forceAddItem: String? = null,
    val crisis: CrisisMode.RequestPayload? = null,
)
