package com.pritevo.app.ui

import android.content.Context

/**
 * Suspend wrapper that delegates entirely to reportVoiceStatus with the given context.
 */
suspend fun sendVoiceStatusReport(context: Context) {
    reportVoiceStatus(context)
}
