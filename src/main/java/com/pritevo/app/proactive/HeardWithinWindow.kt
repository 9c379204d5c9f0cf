package com.pritevo.app.proactive

import android.content.Context

/**
 * Luistert één keer naar een spraak-antwoord, zonder voorrang aan de chat te geven;
 * de overige luisteropties blijven op hun standaardwaarde.
 */
internal suspend fun heardWithinWindow(context: Context): HeardResult =
    ProactiveVoiceAnswerFlow.listenOnce(context, false)
