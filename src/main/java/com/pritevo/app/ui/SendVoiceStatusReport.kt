package com.pritevo.app.ui

import android.content.Context
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.net.NareaApi
import com.pritevo.app.voice.VoiceCheckStatus

/**
 * Tells the household whether this device holds a voiceprint and the last voice check's code;
 * nothing without a household.
 */
suspend fun sendVoiceStatusReport(context: Context) {
    val householdId = HouseholdSession.householdId(context) ?: return
    NareaApi(deviceTokenProvider = { HouseholdSession.deviceToken(context) })
        .reportVoiceStatus(householdId, Profile.hasVoiceprint(context), VoiceCheckStatus.lastCode(context).orEmpty())
}
