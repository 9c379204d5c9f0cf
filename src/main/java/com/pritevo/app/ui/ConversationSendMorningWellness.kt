package com.pritevo.app.ui

import com.pritevo.app.companion.CompanionReply

/**
 * The runCatching result is dropped, so callers never learn whether the report succeeded.
 */
internal suspend fun sendMorningWellness(
    model: CompanionViewModel,
    reply: CompanionReply
) {
    // Morning wellness report; failures are swallowed.
    runCatching {
        model.reportMorningWellness(reply)
    }
}
