package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.AgitationSignals
import com.pritevo.app.proactive.CheckNotification
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.proactive.WellnessAlertSender
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voicemessage.VoiceMessage
import com.pritevo.app.voicemessage.VoiceMessageCache
import com.pritevo.app.voicemessage.VoiceMessageResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx = application
    private val api: NareaApi
    private val tts: CloudTtsManager

    /** The recorded comfort message currently offered to the person. */
    private var pendingComfortOffer: VoiceMessage? = null

    /** Number of recordings whose playback still holds the companion. */
    @Volatile
    internal var recordingsPending = 0

    private companion object

    /** Cancels all open wellbeing check-ins and marks them expired. */
    private suspend fun cancelOpenWellbeingEpisode() {
        val db = NareaDatabase.get(ctx)
        // A failed query counts as no open check-ins, so nothing is cancelled.
        val open = runCatching { db.triggerCandidateDao().pendingBySourceType(TriggerSourceType.WELLBEING_CHECKIN) }.getOrDefault(emptyList())
        val scheduler = TriggerScheduler(ctx)
        open.forEach { candidate ->
            scheduler.cancel(candidate)
            db.triggerCandidateDao().upsert(candidate.copy(status = TriggerStatus.EXPIRED))
            CheckNotification.cancel(ctx, candidate.id)
        }
    }

    /**
     * Acts on a delivered rung of the comfort ladder:
     *  - OFFER_AGAIN: selects a recorded voice message to offer again.
     *  - ALERT_FAMILY: sends a wellness alert to the family and records the
     *    escalation in the household journal.
     */
    internal fun onComfortRungDelivered(sourceType: String?, contextJson: String?) {
        // Other source types and unknown rung names are ignored.
        if (sourceType != "COMFORT_OFFER") return
        when (contextJson) {
            "OFFER_AGAIN" -> {
                val items = VoiceMessageCache.index(ctx)
                pendingComfortOffer = VoiceMessageResolver.pick(items, null, recentConcernSituation())
                    ?: items.firstOrNull()
            }
            "ALERT_FAMILY" -> {
                WellnessAlertSender.send(ctx)
                viewModelScope.launch(Dispatchers.IO) {
                    // Without a household the journal entry is skipped, but the alert above has
                    // already been sent.
                    val hid = HouseholdSession.householdId(ctx) ?: return@launch
                    val svc = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(ctx) }
                    // A failed journal write is dropped silently and does not undo the alert.
                    runCatching {
                        svc.addJournalEvent(hid, "comfort_ladder_escalated",
                            "Het berichtje hielp niet; familie is op de hoogte gebracht.")
                    }
                }
            }
        }
    }

    /**
     * Offers a recorded comfort message when [AgitationSignals] reports agitation.
     * Does nothing while an offer is pending or the health interview is running.
     * One offer at a time.
     */
    private fun maybeOfferComfort() {
        // One offer at a time, and never during the health interview.
        if (pendingComfortOffer != null || interviewStep != null) return
        if (!AgitationSignals.isAgitated(ctx)) return
        val items = VoiceMessageCache.index(ctx)
        // An empty cache returns before the signals are cleared, so the agitation stays recorded
        // for a later attempt.
        val picked = VoiceMessageResolver.pick(items, null, recentConcernSituation())
            ?: items.firstOrNull() ?: return
        // The signals are consumed, so one episode cannot offer twice.
        AgitationSignals.clear(ctx)
        pendingComfortOffer = picked
        addAndSpeak(str(R.string.companion_comfort_offer, picked.memberName))
        scheduleComfortLadder(picked)
    }

    private fun playComfortMessage(message: VoiceMessage) {
        // Counted before the coroutine starts, so the hold is already visible while the
        // announcement is queued. The finally block releases it even when playback fails or the
        // scope is cancelled.
        recordingsPending++
        viewModelScope.launch {
            try {
                // Awaited so the announcement finishes before the recording starts.
                sayAndAwait(str(R.string.companion_comfort_playing, message.memberName))
                tts.playRecording(VoiceMessageCache.fileFor(ctx, message.id))
                recordVoiceMessagePlayed(message, upset = true)
            } finally { releaseRecordingHold() }
        }
    }
}
