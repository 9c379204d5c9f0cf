package com.pritevo.app.voicemessage

import android.content.Context
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pulls this household's recorded messages from the server and caches their audio locally.
 * If the index can't be fetched, the last cached index stays as it is.
 *
 * Files already on disk are not re-downloaded.
 */
private val syncMutex = Mutex()

/**
 * Serialises syncs so two runs never write the same audio files or index at once.
 */
suspend fun syncVoiceMessages(context: Context): Unit = syncMutex.withLock {
    val hid = HouseholdSession.householdId(context) ?: return@withLock
    val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(context) }

    // A failed fetch returns before saveIndex, leaving the cached index untouched.
    val messages = runCatching { api.voiceMessages(hid).messages }
        .getOrNull() ?: return@withLock

    val kept = mutableListOf<VoiceMessage>()
    for (m in messages) {
        if (VoiceMessageCache.isCached(context, m.id)) {
            kept.add(m)
            continue
        }
        // A failed download or write leaves the message out, so the index lists only messages
        // whose audio is on disk.
        val bytes = api.downloadVoiceMessage(hid, m.id) ?: continue
        val ok = runCatching { VoiceMessageCache.fileFor(context, m.id).writeBytes(bytes) }.isSuccess
        if (ok) kept.add(m)
    }
    VoiceMessageCache.saveIndex(context, kept)
    // Deletes cached files for messages not kept, including ones the server no longer returns.
    VoiceMessageCache.prune(context, kept.map { it.id }.toSet())
}
