/*
 * Reports morning wellness for a reply, discarding any exception it throws.
 */
package com.pritevo.app.ui

import com.pritevo.app.companion.CompanionReply

internal suspend fun CompanionViewModel.reportMorningWellnessSafely(reply: CompanionReply) {
    runCatching { reportMorningWellness(reply) }
}
