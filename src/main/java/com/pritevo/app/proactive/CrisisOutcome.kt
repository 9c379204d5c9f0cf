package com.pritevo.app.proactive

import android.content.Context

/**
 * Geeft aan of binnen het standaard luistervenster een annulering gehoord werd.
 */
internal suspend fun crisisOutcome(context: Context): Boolean =
    ProactiveVoiceAnswerFlow.heardCancelWithin(context)
