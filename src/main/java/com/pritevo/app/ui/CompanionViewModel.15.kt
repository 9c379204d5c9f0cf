package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.voice.SpeechVolume
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx: Application = application
    private val speech = HybridSpeechManager(application)

    fun triggerSos() {
        val householdId = HouseholdSession.householdId(ctx)
        // Without a household id, SOS stops at NotConnected before any speech reset or volume
        // change.
        if (householdId == null) {
            setSosState(SosState.NotConnected)
            return
        }
        speech.forceReset()
        setListening(false)
        setSosState(SosState.Listening)
        // The job dies with viewModelScope, and the finally block still restores the volume if it
        // is cancelled.
        viewModelScope.launch {
            // Raise the volume for the SOS dialogue and put it back afterwards, even on failure.
            SpeechVolume.ensureAudible(ctx)
            try {
                runSos(householdId)
            } finally {
                SpeechVolume.restore(ctx)
            }
        }
    }

}
