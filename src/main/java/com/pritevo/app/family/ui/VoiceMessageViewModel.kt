/*
 * Holds a household's voice messages as Compose state for a screen, along with busy and error
 * flags the screen can observe. load fetches the list. upload and delete each set busy, clear the
 * error, call the API and then refetch the list, keeping any failure message they set. audioFor
 * saves one message's audio bytes to a cache file and reuses a non-empty file it finds there.
 */
package com.pritevo.app.family.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.voicemessage.VoiceMessage
import java.io.File
import kotlinx.coroutines.launch

/**
 * Voice-message list, upload and delete state.
 */
class VoiceMessageViewModel(
    private val householdId: String,
    private val api: FamilyApi,
    private val myMemberId: String?,
) : ViewModel() {
    var messages by mutableStateOf<List<VoiceMessage>>(emptyList())
        private set
    var busy by mutableStateOf(false)
        private set
    /**
     * Holds a string resource id, or null when there is nothing to show.
     */
    var error by mutableStateOf<Int?>(null)
        private set

    // My own message of kind "general", if there is one.
    fun mine(): VoiceMessage? =
        messages.firstOrNull { it.memberId == myMemberId && it.kind == "general" }

    fun isMine(m: VoiceMessage): Boolean = m.memberId == myMemberId

    fun load() {
        viewModelScope.launch {
            error = null
            // A failed fetch leaves the previous list in place.
            runCatching { api.voiceMessages(householdId).messages }
                .onSuccess { messages = it }
                .onFailure { error = R.string.voice_load_error }
        }
    }

    // Reloads the list without clearing an error that is already shown.
    private suspend fun reloadKeepingError() {
        runCatching { api.voiceMessages(householdId).messages }
            .onSuccess { messages = it }
            .onFailure { error = R.string.voice_load_error }
    }

    fun upload(file: File, situationTag: String?) {
        viewModelScope.launch {
            busy = true
            error = null
            runCatching {
                api.uploadVoiceMessage(
                    householdId,
                    file.readBytes(),
                    situationTag,
                )
            }.onFailure { error = R.string.voice_upload_error }
            // busy is cleared before the reload, so the screen is unblocked while the list is
            // still being refetched.
            busy = false
            // Runs even after a failed call, so the list always matches what the server returns
            // afterwards.
            reloadKeepingError()
        }
    }

    fun delete(message: VoiceMessage) {
        viewModelScope.launch {
            busy = true
            error = null
            runCatching { api.deleteVoiceMessage(householdId, message.id) }
                .onFailure { error = R.string.voice_delete_error }
            busy = false
            reloadKeepingError()
        }
    }

    /**
     * Downloads the audio for a message into the app cache and returns it, or
     * null when none is available. The file is reused on later plays.
     */
    suspend fun audioFor(context: Context, message: VoiceMessage): File? {
        // Any exception, whether from the download or the file write, yields null.
        return runCatching {
            val out = File(context.cacheDir, "playback-${message.id}.m4a")
            // A non-empty cached file is returned without calling the server. A missing or empty
            // file leads to a download.
            if (out.length() > 0) return@runCatching out
            val bytes = api.voiceMessageAudio(householdId, message.id) ?: return@runCatching null
            out.writeBytes(bytes)
            out
        }.getOrNull()
    }
}
