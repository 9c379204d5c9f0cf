package com.pritevo.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.ReplyActions
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.CrisisMode
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voicemessage.VoiceMessage
import com.pritevo.app.voicemessage.VoiceMessageBrake
import com.pritevo.app.voicemessage.VoiceMessageCache
import com.pritevo.app.voicemessage.VoiceMessageMiss
import com.pritevo.app.voicemessage.VoiceMessageResolver
import com.pritevo.app.voicemessage.VoiceSituation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx = application

    private val api = NareaApi()

    private val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()

    private val tts = CloudTtsManager(application)

    @Volatile
    private var crisis: CrisisSession? = null

    @Volatile
    private var lastSpokenContainsQuestion = false

    private var lastUserTurnText: String? = null

    /** Number of recordings held for a reply that have not been released yet. */
    @Volatile
    private var recordingsPending = 0

    private companion object

    /** Tracks whether a held recording has been handed over to the player. */
    private class RecordingHold {
        @Volatile
        var handedOver: Boolean = false
    }

    /** Plays the family voice message that fits [reply], or says aloud why there is none. */
    private suspend fun playVoiceMessage(reply: CompanionReply) {
        val index = VoiceMessageCache.index(ctx)

        // A blank member name counts as no member name.
        val member = reply.voiceMessageFrom?.takeIf { it.isNotBlank() }
        // The situation comes first from the reply, then from the concern type, then from recent
        // concern.
        val situation = reply.voiceSituation
            ?: VoiceSituation.classify(reply.wellbeingConcernType)
            ?: recentConcernSituation()
        val message = VoiceMessageResolver.pick(index, member, situation)

        // The repeat brake: a blocked recording is logged and nothing is said or played.
        if (message != null) {
            val session = crisis
            val now = System.currentTimeMillis()
            // A repeat flag on the crisis session wins over parsing the last user turn.
            val repeatRequested = session?.repeatRequested
                ?: CrisisMode.asksRepeat(lastUserTurnText)
            val verdict = VoiceMessageBrake.shared.check(message.id, now, repeatRequested, session)
            if (verdict is VoiceMessageBrake.Verdict.Blocked) {
                // A failed log write still blocks playback.
                runCatching {
                    DecisionLog.record(ctx, CrisisMode.recordingBrakeLog(message.id, verdict.playedAt))
                }
                return
            }
        }

        if (message == null) {
            if (member == null) {
                sayAndAwait(str(R.string.companion_voice_message_none))
                return
            }
            var spoken = VoiceMessageMiss.sentence(member, index.map { it.memberName })
            // With no recordings at all, offer a call to the requested member instead.
            if (index.isEmpty()) spoken = str(R.string.companion_voice_message_miss_offer_call, spoken, member)
            sayAndAwait(spoken)
            return
        }

        // When the reply has text of its own, no announcement is added.
        if (reply.text.isBlank()) {
            sayAndAwait(str(R.string.companion_voice_message_playing, message.memberName))
        }

        // Marked as played before the recording starts.
        val playedAt = System.currentTimeMillis()
        // The brake and the crisis session both get this same timestamp.
        VoiceMessageBrake.shared.markPlayed(message.id, playedAt)
        crisis?.notePlayedRecording(message.id, playedAt)

        val file = VoiceMessageCache.fileFor(ctx, message.id)

        tts.playRecording(file)
        recordVoiceMessagePlayed(message, wasSituation = situation != null)
    }

    /** Adds a played voice message to the household journal; failures are ignored. */
    private fun recordVoiceMessagePlayed(message: VoiceMessage, wasSituation: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            val hid = HouseholdSession.householdId(ctx) ?: return@launch
            // The journal call uses a separate client that carries the device token.
            val device = NareaApi().also {
                it.deviceToken = HouseholdSession.deviceToken(ctx)
            }
            runCatching {
                val what = if (wasSituation) {
                    "Berichtje van ${message.memberName} afgespeeld toen ${Profile.name(ctx).ifBlank { "de host" }} van slag was."
                } else {
                    "Berichtje van ${message.memberName} afgespeeld."
                }
                device.addJournalEvent(hid, "voice_message_played", what)
            }
        }
    }

    /** Adds [text] to the chat as a companion line, saves the chat and speaks [text]. */
    private suspend fun sayAndAwait(text: String) {
        messages.add(ChatMessage(false, text))
        // The question flag is updated for every spoken line, before it is spoken.
        lastSpokenContainsQuestion = SpokenQuestion.containsQuestion(text)
        saveMessages()
        tts.speak(text)
    }

    /**
     * If [reply] asks for a recording or carries a family alert, counts the recording as
     * pending and returns a hold for it; null otherwise.
     *
     * When [turnJob] completes before the hold has been handed over, the pending
     * recording is released on the main thread.
     */
    private fun holdMicForRecording(reply: CompanionReply, turnJob: Job?): RecordingHold? {
        // Only replies that ask for a recording or carry a family alert hold the mic; every other
        // reply returns null and leaves the pending count alone.
        if (!ReplyActions.wantsRecording(reply) && reply.familyAlert == null) return null
        val hold = RecordingHold()
        recordingsPending++
        if (turnJob != null) {
            // Each hold is released exactly once, either here when the turn ends before handover
            // or in playHeldRecording after handover, because handedOver decides which path runs.
            turnJob.invokeOnCompletion {
                if (!hold.handedOver) {
                    // The completion handler may run on any thread, so the count is changed on the
                    // main thread.
                    viewModelScope.launch(Dispatchers.Main) {
                        // The check keeps the count from dropping below zero.
                        if (recordingsPending > 0) recordingsPending--
                    }
                }
            }
        }
        return hold
    }

    /** Marks [hold] as handed over and plays the recording of [reply] unless [skipRecording]. */
    private fun playHeldRecording(reply: CompanionReply, hold: RecordingHold, skipRecording: Boolean = false) {
        // This is set before the coroutine starts, so a turn that completes from now on no longer
        // releases the hold.
        hold.handedOver = true
        viewModelScope.launch {
            if (!skipRecording) playVoiceMessage(reply)
            // The hold is released only after playback returns, and also when skipRecording is
            // set.
            if (recordingsPending > 0) recordingsPending--
        }
    }

}
