package com.pritevo.app.proactive

import android.content.Context

/**
 * Start één luisterbeurt met de opgegeven opties via
 * [ProactiveVoiceAnswerFlow.listenOnceUnbudgeted].
 */
internal suspend fun listenOnceWithOptions(
    context: Context,
    yieldToChat: Boolean,
    noSpeechMs: Long?,
    shortForeignCounts: Boolean,
    noPrintGate: Boolean,
    options: List<InteractionOption>,
): HeardResult =
    ProactiveVoiceAnswerFlow.listenOnceUnbudgeted(
        context,
        yieldToChat,
        noSpeechMs,
        shortForeignCounts,
        noPrintGate,
        options,
    )
