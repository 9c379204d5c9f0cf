package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.medication.IntakeLog
import com.pritevo.app.medication.Medication
import com.pritevo.app.proactive.AgitationSignals
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.WellbeingCheckInTriggerSource
import com.pritevo.app.safety.EmergencyLocation
import com.pritevo.app.voicemessage.VoiceSituation
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

class CompanionViewModel(app: Application) : AndroidViewModel(app) {

    internal val ctx: Application = app

    /** The most recently classified concern situation and when it was recorded. */
    @Volatile
    private var lastConcernSituation: Pair<String, Long>? = null

    private companion object

    /**
     * Logs with no taken time are dropped, so a medication with none maps to an empty list. With
     * duplicate ids, the last one wins.
     */
    private suspend fun logsOn(
        active: List<Medication>,
        db: NareaDatabase,
        day: LocalDate
    ): Map<Int, List<IntakeLog>> =
        active.associate { med ->
            med.id to db.healthDao().getTakenLogs(med.id, day).mapNotNull { r ->
                r.takenTime?.let { taken ->
                    IntakeLog(scheduled = r.scheduledTime, taken = taken)
                }
            }
        }

    /**
     * A wellbeing concern in [reply] feeds the agitation signal and may open a
     * wellbeing check-in episode. An explicit improvement closes the episode,
     * the comfort ladder and the agitation state; a declined check-in only
     * closes the episode.
     */
    suspend fun handleWellbeingConcern(reply: CompanionReply) {
        if (reply.wellbeingImproved) {
            cancelOpenWellbeingEpisode()
            // The user said they're okay: stand the comfort ladder down too.
            cancelOpenComfortLadder()
            AgitationSignals.clear(ctx)
            lastConcernSituation = null
            EmergencyLocation.stopUpdates()
            return
        }
        // Checked after improvement, so a reply that both improves and declines takes the
        // improvement path.
        if (reply.wellbeingCheckinDeclined) {
            // Opt-out: close the episode without a new signal and without
            // arming the agitation route.
            cancelOpenWellbeingEpisode()
            return
        }
        val topic = reply.wellbeingConcernType ?: return
        // The agitation signal below is recorded even when the topic cannot be classified; only
        // the remembered situation is skipped.
        VoiceSituation.classify(topic)?.let { situation ->
            // Remember the classified situation together with when it was seen.
            lastConcernSituation = situation to System.currentTimeMillis()
        }
        AgitationSignals.record(ctx)

        // Pending check-ins decide whether a new episode starts; a failed
        // lookup counts as none.
        val open = runCatching {
            NareaDatabase.get(ctx).triggerCandidateDao()
                .pendingBySourceType(TriggerSourceType.WELLBEING_CHECKIN)
        }.getOrDefault(emptyList())
        // A failed lookup gives an empty list here, so lookup errors never stop an episode from
        // starting.
        if (!WellbeingCheckInTriggerSource.shouldStartEpisode(open)) return

        val episodeId = "wellbeing_" + UUID.randomUUID()
        val now = LocalDateTime.now()
        val candidates = WellbeingCheckInTriggerSource.candidatesFor(episodeId, topic, now)
        val db = NareaDatabase.get(ctx)
        // Each candidate is stored before it is scheduled. Every candidate shares the same fresh
        // episode id.
        for (candidate in candidates) {
            db.triggerCandidateDao().upsert(candidate)
            TriggerScheduler(ctx).schedule(candidate)
        }
    }
}
