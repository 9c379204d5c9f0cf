package com.pritevo.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.net.NareaApi
import com.pritevo.app.wellness.MorningWellnessManager
import kotlinx.coroutines.launch

class CompanionViewModel(app: Application) : AndroidViewModel(app) {

    private companion object

    private val ctx get() = getApplication<Application>()

    private val wellnessManager = MorningWellnessManager(app)
    private val api = NareaApi()
    private val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()

    private var sosCancelled = false

    fun dismissSos() = setSosState(SosState.Idle)

    /** Flags the pending SOS as cancelled. */
    fun cancelSos() { sosCancelled = true }

    fun requestClearChat() = setShowClearChatDialog(true)

    fun cancelClearChat() = setShowClearChatDialog(false)

    fun confirmClearChat() {
        setShowClearChatDialog(false)
        messages.clear()
        clearSavedMessages()
        // Reset any in-progress interview state
        setInterviewStep(null)
        // A blank name counts as no name and selects the unnamed greeting.
        val name     = Profile.name(ctx).takeIf { it.isNotBlank() }
        val greeting = if (name != null) str(R.string.companion_chat_cleared_named, name)
        else                   str(R.string.companion_chat_cleared)
        // Added after both clears, so the greeting is the only message left.
        addAndSpeak(greeting)
    }

    /** Fetch feature flags from the server. */
    fun fetchFeatureFlags() {
        // Without a household id nothing is fetched and flags stay unchanged.
        val hid = HouseholdSession.householdId(ctx) ?: return
        viewModelScope.launch {
            // Any failure while fetching or applying flags is swallowed, so the previous flags and
            // wellness state remain.
            runCatching {
                val flags = api.fetchFeatures(hid)
                setFeatureFlags(flags)
                // Reads the flags just stored, so every fetch stops or starts the wellness check
                // to match the server.
                if (!featureFlags.wellnessCheck) wellnessManager.stop()
                else wellnessManager.start()
            }
        }
    }

}
