package com.pritevo.app.ui

import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.ReplyActions
import java.util.concurrent.CancellationException

/**
 * Executa as ações adiadas: reproduz a gravação, se pedida, e depois envia o alerta ao
 * familiar com contagem regressiva.
 *
 * A retenção liberada por [CompanionViewModel.releaseRecordingHold] sempre sai via
 * try/finally, mesmo em caso de falha.
 */
internal suspend fun CompanionViewModel.playHeldRecording(skipRecording: Boolean, reply: CompanionReply) {
    try {
        val decision = heldFollowUp(
            skipRecording,
            ReplyActions.wantsRecording(reply),
            reply.familyAlert != null,
        )

        if (decision.offerToPerson) {
            // Playback failures are swallowed so the alert can still go out. Cancellation is
            // rethrown so the coroutine stops.
            runCatching { playVoiceMessage(reply) }.onFailure { e ->
                if (e is CancellationException) throw e
            }
        }

        if (decision.telegramNow) {
            // This return still passes through finally, so the hold is released.
            val alert = reply.familyAlert ?: return // nulo? Nada acontece
            sendAlertWithCountdown(alert)
        }
    } finally {
        releaseRecordingHold()
    }
}
