package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.proactive.CheckNotification
import com.pritevo.app.proactive.ComfortLadder
import com.pritevo.app.proactive.ComfortOfferTriggerSource
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.voicemessage.VoiceMessage
import com.pritevo.app.voicemessage.VoiceMessageCache
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx = application

    private companion object

    /**
     * Schedules the comfort ladder for the offered message: every rung becomes a trigger
     * candidate of one episode, which is stored and then scheduled. Failures are swallowed.
     */
    private fun scheduleComfortLadder(offered: VoiceMessage) {
        // Fresh per call, so all rungs of this ladder share one episode id and separate offers
        // never share one.
        val episodeId = "comfort_${UUID.randomUUID()}"
        // Read once on the calling thread before the launch; any cached message with role "child"
        // makes it true.
        val hasFamily = VoiceMessageCache.index(ctx).any { it.memberRole == "child" }
        viewModelScope.launch(Dispatchers.IO) {
            // One failure stops the remaining rungs, while rungs already stored and scheduled stay
            // in place.
            runCatching {
                val db = NareaDatabase.get(ctx)
                val scheduler = TriggerScheduler(ctx)
                // The time is read once, so every rung is computed from the same instant.
                val rungs = ComfortLadder.rungsFor(hasFamily, System.currentTimeMillis())
                rungs.forEachIndexed { index, rung ->
                    val candidate = ComfortOfferTriggerSource.candidateFor(
                        episodeId, index, rung, offered.memberName
                    )
                    db.triggerCandidateDao().upsert(candidate)
                    scheduler.schedule(candidate)
                }
            }
        }
    }

    /** Cancels every pending comfort-offer candidate, marks it expired and removes its notification. */
    private suspend fun cancelOpenComfortLadder() {
        val db = NareaDatabase.get(ctx)
        // A failed query counts as no open candidates. Errors inside the loop below still reach
        // the caller.
        val open = runCatching {
            db.triggerCandidateDao().pendingBySourceType(TriggerSourceType.COMFORT_OFFER)
        }.getOrElse { emptyList() }
        val scheduler = TriggerScheduler(ctx)
        open.forEach { candidate ->
            scheduler.cancel(candidate)
            db.triggerCandidateDao().upsert(candidate.copy(status = TriggerStatus.EXPIRED))
            CheckNotification.cancel(ctx, candidate.id)
        }
    }

}
