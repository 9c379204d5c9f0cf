package com.pritevo.app.ui

import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.ReplyActions

/** Applies the standing actions of a reply; failures are ignored. */
internal class StandingReplyApplier(
    private val model: CompanionViewModel,
    private val reply: CompanionReply,
) {
    suspend operator fun invoke() {
        // An exception from applyStanding is swallowed and never reaches the caller.
        runCatching { ReplyActions.applyStanding(model.ctx, reply) }
    }
}
